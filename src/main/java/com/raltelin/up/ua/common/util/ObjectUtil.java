package com.raltelin.up.ua.common.util;

/**
 * A set of common utility methods.
 * 
 */
public class ObjectUtil {
    /**
     * A simple convenience method for comparing two references for equality Returns true if the two references refer to the same object OR if the two
     * reference point to objects that are equal in the sense of the
     * <code>equals()</code> method.
     * 
     * @param one
     *                A reference to an object or <code>null</code>.
     * @param other
     *                A reference to an object or <code>null</code>.
     * @return true if the two references are equal, false otherwise
     */
    public static final boolean refEquals(final Object one, final Object other) {
        // Null-safe: two nulls are equal. The check uses one's equals method, so argument order
        // matters for an asymmetric equals.
        return (one == other) || (one != null && one.equals(other));
    }

    /**
     * Compares two int arrays and returns true if and only if they refer to the same array or if they are both of equal length
     * and hold equal elements.
     */
    public static boolean areArraysEqual(final int[] first, final int[] second) {
        boolean equal = true;
        // Covers the same array and two nulls. A null compared with a non-null array is unequal.
        if (first != second) {
            if (first == null || second == null) {
                equal = false;
            } else {
                final int length = first.length;
                if (second.length != length) {
                    equal = false;
                } else {
                    for (int i = 0; i < length; i++) {
                        if (first[i] != second[i]) {
                            return false;
                        }
                    }
                }
            }
        }
        return equal;
    }

    private static final String EMPTY_STRING = "";

    public static final boolean notEmpty(final String string) {
        // A whitespace-only string counts as empty.
        return string != null && !string.trim().equals(EMPTY_STRING);
    }

    public static final String emptyForNull(final String string) {
        return string == null ? EMPTY_STRING : string;
    }

    public static final String emptyForNullOrZero(final String string) {
        // Only the exact string "0" is mapped to empty; "00" and " 0" are returned unchanged.
        return (string == null || string.equals("0")) ? "" : string;
    }

    public static final boolean isNullOrEmpty(final String string) {
        return string == null || string.trim().equals(EMPTY_STRING);
    }

    public static final boolean stringToBoolean(final String booleanEncodedAsStr) {
        if (booleanEncodedAsStr == null) {
            throw new IllegalArgumentException();
        }
        // Case-insensitive, so "TRUE" is true. Anything else, including " true" with a space, is
        // false.
        return booleanEncodedAsStr.toLowerCase().equals("true");
    }

    public static int stringToInt(final String intString, final int defaultValue) {
        // A null argument throws instead of returning the default.
        if (intString == null) {
            throw new IllegalArgumentException();
        }
        int result = defaultValue;
        try {
            // Unparsable or out-of-range text such as "99999999999" logs a warning and returns
            // defaultValue.
            result = Integer.parseInt(intString);
        } catch (Exception e) {
            Log.warn(new StringBuffer("Could not parse int (").append(intString).append(").").toString());
        }
        return result;
    }

    public static long stringToLong(final String intString, final long defaultValue) {
        if (intString == null) {
            throw new IllegalArgumentException();
        }
        long result = defaultValue;
        try {
            result = Long.parseLong(intString);
        } catch (Exception e) {
            Log.warn(new StringBuffer("Could not parse int (").append(intString).append(").").toString());
        }
        return result;
    }
}
