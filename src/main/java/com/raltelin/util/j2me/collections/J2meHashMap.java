/*
 * A chained hash table mapping keys to values, with one null key allowed. Non-null keys live in
 * singly linked EntryImpl chains in the bins array, and a bin is chosen from the key's cached hash
 * code. The null key is held apart, in containsNullKey and valueForNullKeyIfAny, and is always
 * listed first by array dumps and enumerations. Inserts and removals call rehashIfNeeded, which
 * resizes the table to keep entries per bin roughly between 0.2 and 0.8. Every mutation bumps
 * changeCount, and enumerations compare it against their snapshot to detect changes made while
 * iterating.
 */
package com.raltelin.util.j2me.collections;

import com.raltelin.util.ObjectUtil;

import java.util.Enumeration;

public final class J2meHashMap {




    //
    // Public interface.
    //

    public J2meHashMap() {
        // clear() allocates the initial 16 bins, so a new map starts with changeCount at 1.
        clear();
    }

    public Object clone() {
        // The copy gets its own bins array and its own EntryImpl chains, in the same order as in
        // this map.
        J2meHashMap hashMap = new J2meHashMap();
        hashMap.bins = new EntryImpl[bins.length];
        for (int i = 0; i < bins.length; i++) {
            EntryImpl prevCopy = null;
            for (EntryImpl entry = bins[i]; entry != null; entry = entry.getNextEntryIfAny()) {
                EntryImpl copy = new EntryImpl(entry.getKeyIfAny(), entry.getValueIfAny());
                // The cached hash is carried over so that each copied entry keeps the same hash
                // value the original entry uses.
                copy.hashCodeForKey = entry.getHashCodeForKeyIfAny();
                if (prevCopy == null) {
                    hashMap.bins[i] = copy;
                } else {
                    prevCopy.setNextEntryIfAny(copy);
                }
                prevCopy = copy;
            }
        }
        hashMap.containsNullKey = containsNullKey;
        hashMap.valueForNullKeyIfAny = valueForNullKeyIfAny;
        hashMap.numEntriesHavingNonNullKeys = numEntriesHavingNonNullKeys;
        hashMap.numNonEmptyBins = numNonEmptyBins;
        // Enumerations check only the counter of the map they were made from, so copying the
        // counter does not tie the clone to them.
        hashMap.changeCount = changeCount;
        return hashMap;
    }

    public void clear() {
        // A fresh array is allocated, so a map that had grown shrinks back to 16 bins.
        bins = new EntryImpl[DEFAULT_NUM_BINS];
        containsNullKey = false;
        valueForNullKeyIfAny = null;
        numNonEmptyBins = 0;
        numEntriesHavingNonNullKeys = 0;
        // Bumping the counter makes any open enumeration throw on its next call.
        changeCount++;
    }

    public Object get(Object keyIfAny) {
        Object valueIfAny = null;
        // The null key is never stored in a bin, so it is handled through the dedicated fields.
        if (keyIfAny == null) {
            valueIfAny = getValueForNullKeyIfAny();
        } else {
            EntryImpl entry = getEntryIfAnyForNonNullKey(keyIfAny);
            valueIfAny = (entry == null) ? null : entry.getValueIfAny();
        }
        return valueIfAny;
    }

    public Object put(Object keyIfAny, Object valueIfAny) {
        Object oldValueIfAny = null;
        if (keyIfAny == null) {
            // This gives null both when no null key is present and when null is mapped to null.
            oldValueIfAny = getValueForNullKeyIfAny();
             valueForNullKeyIfAny = valueIfAny;
             containsNullKey = true;
            changeCount++;
        } else {
            // With addIfNotPresent true, a missing key gets a new entry with a null value, so the
            // old value reported for a new key is null.
            EntryImpl entry = getAndOptionallyAddEntryIfAnyForNonNullKey(keyIfAny /* key*/, true /* addIfNotPresent */);
            oldValueIfAny = entry.getValueIfAny();
            // setValueIfAny returns the new value, not the previous one, which is why the old
            // value is read first.
            entry.setValueIfAny(valueIfAny);
            // The counter is bumped even when only an existing key's value is replaced, so that
            // also invalidates enumerations.
            changeCount++;
        }
        return oldValueIfAny;
    }

    public boolean containsKey(Object keyIfAny) {
        return (keyIfAny == null) ? containsNullKey : (getEntryIfAnyForNonNullKey(keyIfAny) != null);
    }

    public boolean containsValue(Object valueIfAny) {
        boolean foundValue = false;
        // The null key's value is tested first, then every chain is scanned, so the cost grows
        // with the whole table.
        if (containsNullKey && ObjectUtil.refEquals(valueForNullKeyIfAny, valueIfAny)) {
            foundValue = true;
        } else {
            search: for (int i = 0; i < bins.length; i++) {
                for (EntryImpl entry = bins[i]; entry != null;
                     entry = entry.getNextEntryIfAny()) {
                    if (ObjectUtil.refEquals(entry.getValueIfAny(), valueIfAny)) {
                        foundValue = true;
                        // The labelled break leaves both the bin loop and the chain loop at the
                        // first match.
                        break search;
                    }
                }
            }
        }
        return foundValue;
    }

    public Object remove(Object keyIfAny) {
        Object valueIfAny = null;
        if (keyIfAny == null) {
            if (containsNullKey) {
                containsNullKey = false;
                changeCount++;
                valueIfAny = valueForNullKeyIfAny;
                valueForNullKeyIfAny = null;
            }
        } else {
           // Removal can shrink the table through rehashIfNeeded, so bins may be a new array after
           // this call.
           EntryImpl entry = getAndOptionallyRemoveEntryIfAnyForNonNullKey(keyIfAny, true /* removeIfFound */);
           if (entry != null) {
               changeCount++;
               valueIfAny = entry.getValueIfAny();
           }
        }
        return valueIfAny;
    }

    public boolean isEmpty() {
        return (numEntriesHavingNonNullKeys == 0) && (! containsNullKey);
    }

    public int size() {
        // The null key is counted separately because it is not included in
        // numEntriesHavingNonNullKeys.
        return numEntriesHavingNonNullKeys + (containsNullKey ? 1 : 0);
    }

    public Object[] getKeys(Object[] objs) {
        // The caller's array must hold at least size() slots, or getTableContent throws
        // IllegalArgumentException.
        return getTableContent(objs, CONTENT_TYPE__KEYS);
    }

    public Object[] getValues(Object[] objs) {
        return getTableContent(objs, CONTENT_TYPE__VALUES);
    }
    
    public Object[] getEntries(Object[] objs) {
        return getTableContent(objs, CONTENT_TYPE__ENTRIES);
    }

    public Enumeration getKeysEnumeration() {
        return new EnumerationImpl(this, CONTENT_TYPE__KEYS);
    }
    
    public Enumeration getValuesEnumeration() {
        return new EnumerationImpl(this, CONTENT_TYPE__VALUES);
    }

    public Enumeration getEntriesEnumeration() {
        return new EnumerationImpl(this, CONTENT_TYPE__ENTRIES);
    }




    //
    // Public types.
    //

    public static interface Entry {
        public abstract Object getKeyIfAny();
        public abstract Object getValueIfAny();
        /**
         * For EntryImpl this is the key's hashCode() captured at construction, or 0 for a null
         * key.
         */
        public abstract int getHashCodeForKeyIfAny();
        public abstract boolean equals(Object obj);
        public abstract int hashCode();
    }




    //
    // Private types.
    //

    private static final class EntryImpl implements Entry {

        public EntryImpl(Object keyIfAny, Object valueIfAny) {
            nextEntryIfAny = null;
            this.keyIfAny = keyIfAny;
            // The hash is computed once here, and copyEntries reuses it to place the entry when
            // the table is resized.
            this.hashCodeForKey = (keyIfAny == null) ? 0 : keyIfAny.hashCode();
            this.valueIfAny = valueIfAny;
        }

        public boolean getIsMatch(Object keyToMatch, int hashCodeForKeyToMatch) {
            // The cheap int comparison runs first, so ObjectUtil.refEquals is reached only when
            // the hash codes match.
            return ((this.hashCodeForKey == hashCodeForKeyToMatch)
                    && ObjectUtil.refEquals(this.keyIfAny, keyToMatch));
        }

        /**
         * The argument is returned, not the replaced value.
         */
        public Object setValueIfAny(Object valueIfAny) {
            this.valueIfAny = valueIfAny;
            return valueIfAny;
        }

        public void setNextEntryIfAny(EntryImpl nextEntryIfAny) {
            this.nextEntryIfAny = nextEntryIfAny;
        }

        public EntryImpl getNextEntryIfAny() {
            return this.nextEntryIfAny;
        }

        public Object getKeyIfAny() {
            return keyIfAny;
        }

        public Object getValueIfAny() {
            return valueIfAny;
        }

        public int getHashCodeForKeyIfAny() {
            return hashCodeForKey;
        }

        public boolean equals(Object obj) {
            boolean equalObjects = false;
            if (obj instanceof Entry) {
                Entry other = (Entry)obj;
                // Equality uses only key and value, so the chain link and the cached hash play no
                // part.
                equalObjects = ObjectUtil.refEquals(keyIfAny, other.getKeyIfAny())
                                   && ObjectUtil.refEquals(valueIfAny, other.getValueIfAny());
            }
            return equalObjects;
        }

        public int hashCode() {
            // This sums the key's hash (0 for null) and the value's hash (0 for null).
            return hashCodeForKey + ((valueIfAny == null) ? 0 : valueIfAny.hashCode());
        }

        public String toString() {
            return "" + ((keyIfAny == null) ? "(null)" : keyIfAny.toString())
                    + ": " + ((valueIfAny == null) ? "(null)" : valueIfAny.toString());
        }

        private Object keyIfAny;
        private int hashCodeForKey;
        private Object valueIfAny;
        private EntryImpl nextEntryIfAny = null;
    }




    /**
     * Internal assertion: changeCount never changes from creation to end of iteration.
     */
    private static final class EnumerationImpl implements Enumeration {

        /**
         * Construction positions curEntry at the head of the first non-empty bin. If every bin is
         * empty, curEntry stays null and curBinIndex ends on the last bin.
         */
        public EnumerationImpl(J2meHashMap hashMap, int contentType) {
            // checkContentType returns true for an out-of-range type.
            if ((hashMap == null) || checkContentType(contentType)) {
                throw new IllegalArgumentException();
            }
            this.hashMap = hashMap;
            this.changeCount = hashMap.changeCount;
            this.contentType = contentType;
            for (int i = 0; i < hashMap.bins.length; i++) {
                curBinIndex = i;
                curEntry = hashMap.bins[i];
                if (curEntry != null) {
                    break;
                }
            }
        }

        public boolean hasMoreElements() {
            throwIfChanged();
            // The null-key element, if present, is served before any bin entry.
            return (hashMap.containsNullKey && (! haveReturnedNullKeyEntry)) || (curEntry != null);
        }

        public Object nextElement() {
            throwIfChanged();
            if (! hasMoreElements()) {
                throw new IllegalStateException();
            }
            Object returnOb = null;
            if (hashMap.containsNullKey && (! haveReturnedNullKeyEntry)) {
                haveReturnedNullKeyEntry = true;
                // The null key has no EntryImpl in the bins, so a fresh one is built for the
                // entries view.
                returnOb = (contentType == CONTENT_TYPE__ENTRIES) ? new EntryImpl(null, hashMap.valueForNullKeyIfAny)
                                   : (contentType == CONTENT_TYPE__KEYS) ? null : hashMap.valueForNullKeyIfAny;
            } else {
                if (curEntry == null) {
                    throw new RuntimeException("Enumeration.nextElement() called when no more data.");
                }
                returnOb = getContentObject(contentType, curEntry);
                // After taking the current entry, this advances along its chain. If the chain
                // ends, the loop below moves to the next non-empty bin, and if there is none it
                // stops with curEntry null.
                curEntry = curEntry.getNextEntryIfAny();
                while (curEntry == null) {
                    if (curBinIndex+1 < hashMap.bins.length) {
                        ++curBinIndex;
                        curEntry = hashMap.bins[curBinIndex];
                    } else {
                        break;
                    }
                }
            }
            return returnOb;
        }

        private void throwIfChanged() {
            // Any put, remove, clear or resize since construction changes the counter and makes
            // this throw.
            if (hashMap.changeCount != changeCount) {
                throw new RuntimeException("Concurrent modification detected in enumeration.");
            }
        }

        private final J2meHashMap hashMap;

        private final int changeCount;

        private final int contentType;

        private boolean haveReturnedNullKeyEntry = false;

        private int curBinIndex;

        private EntryImpl curEntry;
    }




    //
    // Non-public interface.
    //

    /**
     * Returns existing (or optionally adds and returns new) entry for the given non-null key.
     *   Key must be non-null. Clients must handle null key case separately.
     * 
     * @param key
     * @param addIfNotPresent
     */
    private EntryImpl getAndOptionallyAddEntryIfAnyForNonNullKey(Object key, boolean addIfNotPresent) {
        EntryImpl resultEntry = getEntryIfAnyForNonNullKey(key);
        if ((resultEntry == null) && addIfNotPresent) {
            int hash = key.hashCode();
            // The bin is computed after the lookup, on the current bins array.
            int binIndex = computeBinIndex(hash, bins.length);
            EntryImpl bin = bins[binIndex];
            resultEntry = new EntryImpl(key, null);
            // New entries are pushed onto the head of the bin's chain.
            resultEntry.setNextEntryIfAny(bin);
            bins[binIndex] = resultEntry;
            if (bin == null) {
                ++numNonEmptyBins;
            }
            ++numEntriesHavingNonNullKeys;
            // The counts are updated before this call because rehashIfNeeded reads
            // numEntriesHavingNonNullKeys.
            rehashIfNeeded();
        }
        return resultEntry;
    }

    /**
     * This repeats the lookup instead of calling getEntryIfAnyForNonNullKey because unlinking
     * needs the predecessor entry.
     */
    private EntryImpl getAndOptionallyRemoveEntryIfAnyForNonNullKey(Object key, boolean removeIfFound) {
        int hash = key.hashCode();
        int binIndex = computeBinIndex(hash, bins.length);
        EntryImpl bin = bins[binIndex];
        if (bin == null) {
            return null;
        }
        EntryImpl prevEntry = null;
        EntryImpl entry = bin;
        while ((entry != null) && (! entry.getIsMatch(key, hash))) {
            prevEntry = entry;
            entry = entry.getNextEntryIfAny();
        }
        if (removeIfFound && (entry != null)) {
            if (prevEntry == null) {
                // Removing the head relinks the bin itself, and an emptied bin lowers
                // numNonEmptyBins.
                bins[binIndex] = entry.getNextEntryIfAny();
                if (bins[binIndex] == null) {
                    --numNonEmptyBins;
                }
            } else {
                prevEntry.setNextEntryIfAny(entry.getNextEntryIfAny());
            }
            --numEntriesHavingNonNullKeys;
            // The unlinked entry is still returned to the caller after any resize.
            rehashIfNeeded();
        }
        return entry;
    }

    private EntryImpl getEntryIfAnyForNonNullKey(Object key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        int hash = key.hashCode();
        int binIndex = computeBinIndex(hash, bins.length);
        EntryImpl bin = bins[binIndex];
        if (bin == null) {
            return null;
        }
        EntryImpl resultEntry = null;
        EntryImpl entry = bin;
        while (entry != null) {
            if (entry.getIsMatch(key, hash)) {
                resultEntry = entry;
                break;
            }
            entry = entry.getNextEntryIfAny();
        }
        return resultEntry;
    }

    private void rehashIfNeeded() {
        boolean rehashed;
        do {
            rehashed = false;
            // Load is the number of non-null-key entries per bin. For example, 13 entries in 16
            // bins gives 0.8125, which exceeds 0.8, so the table doubles to 32 bins.
            float loadFactor = numEntriesHavingNonNullKeys / (float)bins.length;
            if (loadFactor > 0.8) {
                rehash(bins.length*2);
                rehashed = true;
            } else if ((bins.length > 32) && (loadFactor < 0.2)) {
                rehash(bins.length/2);
                rehashed = true;
            }
        } while (rehashed);
    }

    private void rehash(int numBins) {
        if (numBins <= 0) {
            throw new IllegalArgumentException();
        }
        if (numBins != bins.length) {
            EntryImpl[] newBins = new EntryImpl[numBins];
            // copyEntries moves the existing entry objects into the new array and clears every
            // slot of the old one.
            copyEntries(newBins, bins);
            bins = newBins;
            // The non-empty bin count is rebuilt from scratch, since entries land in different
            // bins.
            numNonEmptyBins = 0;
            for (int i = 0; i < bins.length; i++) {
                if (bins[i] != null) {
                    ++numNonEmptyBins;
                }
            }
            // A resize counts as a modification, so enumerations open across an insert or removal
            // that resizes also fail.
            changeCount++;
        }
    }

    private void copyEntries(EntryImpl[] newBins, EntryImpl[] curBins) {
        if ((newBins == null) || (curBins == null)) {
            throw new IllegalArgumentException();
        }
        int newLen = newBins.length;
        for (int i = 0; i < curBins.length; i++) {
            EntryImpl entry = curBins[i];
            while (entry != null) {
                // The cached hash is used, so key.hashCode() is not called again during a resize.
                int newIndex = computeBinIndex(entry.getHashCodeForKeyIfAny(), newLen);
                EntryImpl nextEntry = entry.getNextEntryIfAny();
                // Entries are pushed onto the head of their new bin, so entries sharing a bin come
                // out in reverse order.
                entry.setNextEntryIfAny(newBins[newIndex]);
                newBins[newIndex] = entry;
                entry = nextEntry;
            }
            curBins[i] = null;
        }
    }

    /**
     * High bits are folded into low bits before taking the remainder, so small tables still see
     * the upper bytes. For example, with 16 bins a hash of 256 becomes 1^256 = 257, and 257 % 16 =
     * 1.
     */
    private int computeBinIndex(int hash, int numBins) {
        int index = 0;
        if (numBins <= 0) {
            throw new IllegalArgumentException();
        } else if (numBins <= (1 << 8)) {
            // Mix upper, lower, and interstitial bytes
            hash = (hash >> 8) ^ hash ^ (hash >> 16) ^ (hash >> 24);
            index = hash % numBins;
        } else if (numBins <= (1 << 16)) {
            // Mix upper, lower bits
            // (Head of short is ignored in range [0..2^16].)
            hash ^= hash >> 16;
            index = hash % numBins;
        } else {
            // Ignore heads
            index = hash % numBins;
        }
        // Java's % keeps the sign of the dividend, so a negative hash gives a remainder in
        // (-numBins, 0], and negating it yields a valid index.
        if (index < 0) {
            index = -index;
        }
        return index;
    }

    private Object getValueForNullKeyIfAny() {
        return containsNullKey ? valueForNullKeyIfAny : null;
    }

    private Object[] getTableContent(Object[] objs, int contentType) {
        if ((objs == null) || (objs.length < size()) || checkContentType(contentType)) {
            throw new IllegalArgumentException();
        }
        // Starting at -1 with pre-increment makes the first write land in slot 0.
        int index = -1;
        if (containsNullKey) {
            // The null key goes first, matching the order the enumeration uses.
            objs[++index] = getContentObject(contentType, new EntryImpl(null, valueForNullKeyIfAny));
        }
        for (int i = 0; i < bins.length; i++) {
            for (EntryImpl entry = bins[i]; entry != null; entry = entry.getNextEntryIfAny()) {
                objs[++index] = getContentObject(contentType, entry);
            }
        }
        // Slots past size() are left as the caller supplied them.
        return objs;
    }

    private static boolean checkContentType(int contentType) {
        return (contentType < 0) || (contentType >= CONTENT_TYPE__NUM_TYPES);
    }

    private static Object getContentObject(int contentType, Entry entry) {
        if (entry == null) {
            throw new IllegalArgumentException();
        }
        // Any type other than entries or keys is treated as values.
        return (contentType == CONTENT_TYPE__ENTRIES) ? (Object)entry
                   : (contentType == CONTENT_TYPE__KEYS) ? entry.getKeyIfAny()
                             : entry.getValueIfAny();
    }




    //
    // Class variables.
    //

    private static final int CONTENT_TYPE__KEYS = 0;

    private static final int CONTENT_TYPE__VALUES = 1;

    private static final int CONTENT_TYPE__ENTRIES = 2;

    private static final int CONTENT_TYPE__NUM_TYPES = 3;

    private static final int DEFAULT_NUM_BINS = 16;




    //
    // Instance variables.
    //

    private EntryImpl[] bins;

    /**
     * When false, valueForNullKeyIfAny is kept null by clear and remove.
     */
    private boolean containsNullKey;

    private Object valueForNullKeyIfAny;

    /**
     * This counts entries held in the chains, excluding the null key.
     */
    private int numEntriesHavingNonNullKeys = 0;

    /**
     * This is kept up to date on insert, remove and resize.
     */
    private int numNonEmptyBins = 0;

    /**
     * Every mutation increments this counter, and EnumerationImpl compares it against its
     * snapshot.
     */
    private int changeCount = 0;
}
