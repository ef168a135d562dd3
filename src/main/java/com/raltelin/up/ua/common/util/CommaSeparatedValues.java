package com.raltelin.up.ua.common.util;

/**
 * Utility to read Comma Separated Values efficiently
 * 
 */
public final class CommaSeparatedValues {
    /**
     * An array-buffer to read the comma-separated values into.
     */
    private final String[] values;

    public CommaSeparatedValues(int numExpectedValues) {
        values = new String[numExpectedValues];
    }

    public int getNumExpectedValues() {
        return values.length;
    }

    /**
     * Returns the same array on every call, overwritten in place, so callers must copy values they
     * keep. Fields past the expected count are ignored: "a,b,c" with 2 expected gives {"a","b"}.
     */
    public final String[] parse(final String list) {
        int searchPos = 0;
        for (int i = 0; i < values.length; i++) {
            // Find the end of the next comma separated value
            int commaIndex = list.indexOf(',', searchPos);
            if (commaIndex < 0) commaIndex = list.length();
            final String item = list.substring(searchPos, commaIndex);
            values[i] = item;
            searchPos = Math.min(commaIndex + 1, list.length());
        }
        return values;
    }
}
