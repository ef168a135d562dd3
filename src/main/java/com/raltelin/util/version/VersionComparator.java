package com.raltelin.util.version;

// Compares hierarchical version numbers segment by segment, so that
// e.g. 12.3 is greater than 12.0.1 and 0.10 is greater than 0.4.
/**
 * The VersionComparator class.
 * 
 */
public final class VersionComparator {
    private static final char SEPARATOR_CHAR = '.';

    /**
     * Comparison function to use for version numbers, not plain integers.
     * 
     * @param version1String the first version string to compare.
     * @param version2String the second version string to compare.
     * @return a positive value if version1String is higher, a negative value
     * if it is lower, 0 if both are equal; -1 if either string is empty or a
     * compared segment is not a number.
     */
    public static int compare(String version1String, String version2String) {
        // Substring indices of segments represent the beginning of the
        // next segment to compare.
        int nextSegStartIndex1 = 0;
        int nextSegStartIndex2 = 0;
        int nextSegmentEndIndex;
        int result;
        String version1StringSegment;
        String version2StringSegment;

        // Tracks whether no segment has been compared yet.
        boolean nextSegIsFirst = true;

        // Each pass takes one segment from each string. The loop ends only by returning.
        while (true) {
            // A null argument throws NullPointerException here. Once the final segment is taken,
            // the start index becomes length + 1, which counts as exhausted.
            boolean segIsEmpty1 = (nextSegStartIndex1 >= version1String.length());
            boolean segIsEmpty2 = (nextSegStartIndex2 >= version2String.length());
            // Exhaustion is checked before parsing, so "1.2" against "1.2.0" gives -1, a trailing
            // separator as in "1." compares equal to "1", and two empty strings give -1.
            if (segIsEmpty1 || segIsEmpty2) {
                // One or both strings have no more segments to parse.
                if (nextSegIsFirst || !segIsEmpty2) {
                    // An empty input, or version1String is exhausted while
                    // version2String still has segments.
                    result = -1;
                }
                else {
                    // version2String is exhausted: version1String is greater
                    // if it still has segments, otherwise both are equal.
                    result = !segIsEmpty1 ? 1 : 0;
                }
                return result;
            }

            // Cleared after the first segment pair, so only an input that is empty on entry takes
            // the empty-input branch.
            nextSegIsFirst = false;

            // Find the next version segment in the first version string.
            nextSegmentEndIndex = version1String.indexOf(SEPARATOR_CHAR, nextSegStartIndex1);
            // No separator remains, so the segment runs to the end of the string.
            if (nextSegmentEndIndex < 0) {
                nextSegmentEndIndex = version1String.length();
            }
            version1StringSegment =
                version1String.substring(nextSegStartIndex1, nextSegmentEndIndex);
            nextSegStartIndex1 = nextSegmentEndIndex + 1;
            // add one to ignore the separator in the next iteration

            // Find the next version segment in the second version string.
            nextSegmentEndIndex = version2String.indexOf(SEPARATOR_CHAR, nextSegStartIndex2);
            if (nextSegmentEndIndex < 0) {
                nextSegmentEndIndex = version2String.length();
            }
            version2StringSegment =
                version2String.substring(nextSegStartIndex2, nextSegmentEndIndex);
            nextSegStartIndex2 = nextSegmentEndIndex + 1;
            // add one to ignore the separator in the next iteration

            // Compare them in order.
            result = -1;
            // An empty segment, as in "1..2", also fails to parse. Either side failing gives -1,
            // so compare(a, b) and compare(b, a) can both be -1.
            try {
                int version1Segment = Integer.parseInt(version1StringSegment);
                int version2Segment = Integer.parseInt(version2StringSegment);
                // The difference itself is returned. For "12.3" against "12.0.1", the first pair
                // gives 0 and the second gives 3 - 0 = 3.
                result = version1Segment - version2Segment;
                if (result != 0) {
                    // Return if one integer is larger than the other.
                    return result;
                }
            }
            catch (NumberFormatException e) {
                // A segment is not a number, so return version1
                // < version2.
                return -1;
            }
        }

    }
}
