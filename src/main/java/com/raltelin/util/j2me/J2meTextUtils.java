package com.raltelin.util.j2me;

import com.raltelin.util.j2me.collections.WlArrayList;

public final class J2meTextUtils {
    /**
     * Only non-empty pieces are kept: "a,,b," split on ',' gives {"a", "b"}, and an empty string
     * gives an empty array.
     */
    public static String[] splitWithChar(String strToSplit, char splitChar) {
        WlArrayList stringList = new WlArrayList(3);

        StringBuffer buf = new StringBuffer();

        // Empty pieces (from consecutive split chars or split chars at the beginning/end) are skipped
        int strLen = strToSplit.length();
        for (int i = 0; i < strLen; i++){
            char ch = strToSplit.charAt(i);

            if (ch == splitChar) {
                if (buf.length() > 0) {
                    stringList.add(buf.toString());
                }

                buf.setLength(0);
            } else {
                buf.append(ch);
            }
        }

        if (buf.length() > 0){
            stringList.add(buf.toString());
        }

        return (String[])stringList.toArray(new String[stringList.getSize()]);
    }

    /**
     * Lays out words inside a restricting width, aiming for lines of roughly equal width. Each word is kept on a
     *  single line.
     *
     * Lines are filled greedily up to an average line width (the approx. total width divided by the approx. number of
     *  lines needed), never exceeding the max. line width; the last line takes whatever remains.
     *
     * @param wordWidths        Widths of the words to place. Words with a width of 0 or less are skipped.
     * @param wordHeight        The height of a single line (assumed all words are the same height).
     * @param widthSpaceBetweenWords Horizontal space in pixels to separate words when laying out the same line.
     * @param heightSpaceBetweenLines Height in pixels to space out lines.
     * @param maxLineWidth      The maximum layout width. In the case a single non-breakable word is laid out as the
     *                          first on a line, this may be exceeded.
     * @param outXs             On return, contains the X coords, relative to the line left margin, of the words.
     * @param outYs             On return, contains the Y coords, relative to the top of the lines, of the words.
     * @return The total height of the results (e.g., stack all the lines atop each other).
     */
    public static int layoutText(int[] wordWidths, int wordHeight, int widthSpaceBetweenWords, int heightSpaceBetweenLines, int maxLineWidth, int[] outXs, int[] outYs) {
        if (wordWidths.length != outXs.length || outYs.length != wordWidths.length) {
            throw new IllegalArgumentException();
        }

        // Approx. the total length we'll take up when concatenating all the words (optimistically, allowing
        //  for spaces between the words)
        int approxTotWidthCount = 0;

        for (int i = 0; i < wordWidths.length; i++) {
            int width = wordWidths[i];

            if (width > 0) {
                // Spacing counts only between words of positive width.
                if (approxTotWidthCount > 0) width += widthSpaceBetweenWords;
                approxTotWidthCount += width;
            }
        }

        final int ret;
        if (approxTotWidthCount <= 0) {
            ret = 0;
        } else {
            if (maxLineWidth <= 0) {
                maxLineWidth = 1; // Yeah it won't work but words will just take up a line each and there's no way this should really be called with width 0 or less anyway...
            }

            // This is ceiling division. A total of 250 with a maximum of 100 gives 3 lines and an
            // average width of 83.
            int approxNumLines = Math.max((approxTotWidthCount + maxLineWidth- 1) / maxLineWidth, 1); // Always at least 1 line!
            int approxAvgLineWidth = Math.max(approxTotWidthCount / approxNumLines, 1); // At least 1 to avoid infinite looping later

            int numLinesCompleted = 0; // Total lines in the overall result so far
            int yLineTop = 0;

            int i = 0;
            while (i < wordWidths.length) {
                if (wordWidths[i] <= 0) {
                    i++;
                    continue;
                }
                int x = 0;

                if (numLinesCompleted > 0) {
                    yLineTop += heightSpaceBetweenLines;
                }

                // Try to fill this line, up until our optimal average width
                while (x < approxAvgLineWidth && x < maxLineWidth && i < wordWidths.length) { // We check x < width because we always assume we can lay at least 1 thing out (so if width is exceeded on the 1st lay, it doesn't matter)
                    int wordWidth = wordWidths[i];
                    if (wordWidth > 0) {
                        if (x > 0) {
                            x += widthSpaceBetweenWords;
                            // This check applies only after the first word, so a word wider than
                            // maxLineWidth still takes a line of its own.
                            if (x + wordWidth > maxLineWidth) {
                                // Leave this word unplaced, so that it moves to the next line
                                break;
                            }
                        }

                        outXs[i] = x;
                        outYs[i] = yLineTop;

                        x += wordWidth;
                    }
                    // A word of width 0 or less advances the index but leaves its outXs and outYs
                    // entries unchanged.
                    i++;
                }

                yLineTop += wordHeight;
                numLinesCompleted++;
            }

            // This is the line count times wordHeight plus the gaps between lines. For example, 3
            // lines of 10 with a gap of 2 give 34.
            ret = yLineTop;
        }

        return ret;
    }

    public static String replaceSubstring(String src, String toReplace, String replacement) {
        int tokenPos = src.indexOf(toReplace);
        int tokenLen = toReplace.length();

        // Only the first occurrence is replaced: replacing "-" with "+" in "a-b-c" gives "a+b-c".
        // An empty toReplace puts the replacement at the start.
        return (tokenPos >= 0) ? (src.substring(0, tokenPos) + replacement + src.substring(tokenPos + tokenLen)) : src;
    }
}
