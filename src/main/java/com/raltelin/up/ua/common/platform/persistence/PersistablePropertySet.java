/*
 * Holds named properties whose values are a string, a string array or null, and serialises them
 * into one persistence record. writeTo emits a format version and the entry count, then for each
 * name the name's string, a type id and the value's payload. readFrom reads that layout back and
 * throws on any version or type id it does not know. Names are written in sorted order, so equal
 * contents give the same bytes.
 */
package com.raltelin.up.ua.common.platform.persistence;

import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.J2meHashMap;

public final class PersistablePropertySet {
    /**
     * readFrom accepts only this version.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Type ids are written ahead of each value; a null value is written as type 0 with no payload
     * after it.
     */
    private static final int TYPE_ID__NULL = 0;
    private static final int TYPE_ID__STRING = 1;
    private static final int TYPE_ID__STRING_ARRAY = 2;

    /**
     * Maps each name to a Property, or to null when the name was added with a null value.
     */
    private final J2meHashMap propNameToPropIfAnyMap = new J2meHashMap();

    public PersistablePropertySet() {
    }

    /**
     * Throws on an unknown version, a key read as null or an unknown type id, so nothing partly
     * read is returned.
     */
    public static PersistablePropertySet readFrom(final PersistenceRecordReader reader) throws Exception {
        final PersistablePropertySet propSet = new PersistablePropertySet();

        final int formatVersion = reader.readInt();
        if (formatVersion != FORMAT_VERSION) {
            throw new Exception(new StringBuffer("Unknown property set format (").append(formatVersion).append(").").toString());
        }

        final int numProps = reader.readInt();
        for (int i = 0; i < numProps; ++i) {
            final String key = reader.readString();
            if (key == null) {
                throw new Exception("Could not read key.");
            }

            final Property propIfAny;

            final int typeId = reader.readInt();
            switch (typeId) {
            case TYPE_ID__NULL:
                propIfAny = null;
                break;

            case TYPE_ID__STRING:
                propIfAny = StringProperty.readFrom(reader);
                break;

            case TYPE_ID__STRING_ARRAY:
                propIfAny = StringArrayProperty.readFrom(reader);
                break;

            default:
                throw new Exception(new StringBuffer("Unknown property type ID (").append(typeId).append(").").toString());
            }

            propSet.propNameToPropIfAnyMap.put(key, propIfAny);
        }

        return propSet;
    }

    /**
     * The name must hold a string: one stored as a string array makes the cast throw
     * ClassCastException. A name stored with a null value gives null.
     */
    public String getStringIfAny(final String name) {
        final StringProperty propIfAny = (StringProperty) propNameToPropIfAnyMap.get(name);

        return (propIfAny != null ? propIfAny.getValue() : null);
    }

    /**
     * The name must hold a string array, or the cast throws ClassCastException; a null entry gives
     * null.
     */
    public String[] getStringsIfAny(final String name) {
        final StringArrayProperty propIfAny = (StringArrayProperty) propNameToPropIfAnyMap.get(name);

        return (propIfAny != null ? propIfAny.getValueIfAnys() : null);
    }

    /**
     * A null value is kept as a null entry, which writeTo records as type 0.
     */
    public void addString(final String name, final String valueIfAny) {
        if (name == null) {
            throw new IllegalArgumentException();
        }

        propNameToPropIfAnyMap.put(name, (valueIfAny != null ? new StringProperty(valueIfAny) : null));
    }

    public void addStrings(final String name, final String[] valueIfAnys) {
        if (name == null) {
            throw new IllegalArgumentException();
        }

        propNameToPropIfAnyMap.put(name, (valueIfAnys != null ? new StringArrayProperty(valueIfAnys) : null));
    }

    public void writeTo(final PersistenceRecordWriter writer) throws Exception {
        // Sorting the keys makes the written order independent of the map's order; a null key
        // throws RuntimeException.
        final String[] keys = (String[]) propNameToPropIfAnyMap.getKeys(new String[propNameToPropIfAnyMap.size()]);
        J2meArrayUtils.sortStrings(keys);

        writer.writeInt(FORMAT_VERSION);

        writer.writeInt(keys.length);
        for (int i = 0; i < keys.length; ++i) {
            final String key = keys[i];
            if (key == null) {
                throw new RuntimeException(); // this is a coding issue, not an unchecked recoverable exception.
            }

            final Property propIfAny = (Property) propNameToPropIfAnyMap.get(key);

            writer.writeString(key);

            // A null entry gets only the type id, with no payload, which is how readFrom tells it
            // apart.
            if (propIfAny != null) {
                writer.writeInt(propIfAny.getTypeId());

                propIfAny.writeTo(writer);
            }
            else {
                writer.writeInt(TYPE_ID__NULL);
            }
        }
    }

    /**
     * Each subtype reports the type id that the set writes ahead of it, and writes only its own
     * payload.
     */
    private static abstract class Property {
        private Property() {
        }

        abstract int getTypeId();

        abstract void writeTo(PersistenceRecordWriter writer) throws Exception;
    }

    private static final class StringProperty extends Property {
        private final String value;

        private StringProperty(final String value) {
            if (value == null) {
                throw new IllegalArgumentException();
            }

            this.value = value;
        }

        /**
         * A null string from the reader makes the constructor throw IllegalArgumentException.
         */
        private static StringProperty readFrom(final PersistenceRecordReader reader) throws Exception {
            final String value = reader.readString();

            return new StringProperty(value);
        }

        public String getValue() {
            return value;
        }

        int getTypeId() {
            return TYPE_ID__STRING;
        }

        void writeTo(final PersistenceRecordWriter writer) throws Exception {
            writer.writeString(value);
        }
    }

    private static final class StringArrayProperty extends Property {
        private final String[] valueIfAnys;

        private StringArrayProperty(final String[] valueIfAnys) {
            super();

            if (valueIfAnys == null) {
                throw new IllegalArgumentException();
            }

            this.valueIfAnys = J2meArrayUtils.cloneStrings(valueIfAnys);
        }

        /**
         * Layout is the element count, then for each element a boolean saying whether a string
         * follows; for example {"a", null} is read from 2, true, "a", false.
         */
        private static StringArrayProperty readFrom(final PersistenceRecordReader reader) throws Exception {
            final int numValues = reader.readInt();

            final String[] valueIfAnys = new String[numValues];
            for (int i = 0; i < numValues; ++i) {
                final boolean haveValue = reader.readBoolean();
                valueIfAnys[i] = (haveValue ? reader.readString() : null);
            }

            return new StringArrayProperty(valueIfAnys);
        }

        public String[] getValueIfAnys() {
            return J2meArrayUtils.cloneStrings(valueIfAnys);
        }

        int getTypeId() {
            return TYPE_ID__STRING_ARRAY;
        }

        void writeTo(final PersistenceRecordWriter writer) throws Exception {
            writer.writeInt(valueIfAnys.length);
            for (int i = 0; i < valueIfAnys.length; ++i) {
                final String valueIfAny = valueIfAnys[i];
                writer.writeBoolean(valueIfAny != null);
                if (valueIfAny != null) {
                    writer.writeString(valueIfAnys[i]);
                }
            }
        }
    }

}
