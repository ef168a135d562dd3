/*
 * Pairs a field path ID with its FieldPathParams to name one value in a FieldValueMap, comparing
 * and hashing on both parts. Neither part can be changed except through a Mutator. Only
 * createMutable hands out a Mutator, and its update rewrites the enclosing key in place with the
 * same null and negative checks as the constructor.
 */
package com.raltelin.up.ua.common.interaction.data;

import com.raltelin.up.ua.common.util.ObjectUtil;

/**
 * A composite identifier for a path value. A path value is a value that relates to a
 * particular bean property path. Keys can only be changed through a {@link Mutator}.
 *
 */
public final class FieldValueKey
{
    private int fieldPathId;

    private FieldPathParams params;

    public FieldValueKey(int fieldPathId, FieldPathParams params)
    {
        // Negative IDs are rejected, matching getIsValidFieldPath, so 0 is allowed.
        if ((fieldPathId < 0) || (params == null))
            throw new IllegalArgumentException(
                    "Field path ID or parameters were not specified.");

        this.fieldPathId = fieldPathId;
        this.params = params;
    }

    public final class Mutator
    {
        /**
         * Bound to the enclosing key, so every update is visible through that same FieldValueKey
         * object.
         */
        final FieldValueKey key = FieldValueKey.this;

        private Mutator()
        {
        }
        
        public FieldValueKey getFieldValueKey()
        {
            return key;
        }

        public void update(int newFieldPathId, FieldPathParams newParams)
        {
            if ((newFieldPathId < 0) || (newParams == null))
            {
                throw new IllegalArgumentException();
            }

            key.fieldPathId = newFieldPathId;
            key.params = newParams;
        }
    }

    public static Mutator createMutable(int fieldPathId, FieldPathParams params)
    {
        FieldValueKey fieldValueKey = new FieldValueKey(fieldPathId, params);
        // Returns the mutator rather than the key; the key itself is reached through
        // getFieldValueKey.
        return fieldValueKey.new Mutator();
    }

    public FieldValueKey(int fieldPathId)
    {
        this(fieldPathId, FieldPathParams.NULL_PARAMS);
    }

    public int getFieldPath()
    {
        return fieldPathId;
    }

    public FieldPathParams getParams()
    {
        return params;
    }

    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof FieldValueKey)
        {
            FieldValueKey other = (FieldValueKey)object;
            // The params are compared with ObjectUtil.refEquals rather than directly.
            result = (fieldPathId == other.fieldPathId)
                    && ObjectUtil.refEquals(params, other.params);
        }

        return result;
    }

    public int hashCode()
    {
        // For example, ID 3 with params [1,2] (hash 39) gives 3 + 39*37 = 1446.
        int code = fieldPathId;

        if (params != null)
            code += params.hashCode() * 37;

        return code;
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer(100);
        b.append(fieldPathId);
        if (params != null)
            b.append(" (").append(params.toString()).append(")");

        return b.toString();
    }
        
    public static boolean getIsValidFieldPath(int fieldPath)
    {
        // 0 is a valid value.
        return fieldPath > -1;
    }
}
