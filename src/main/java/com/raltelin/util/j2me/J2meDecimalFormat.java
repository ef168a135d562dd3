/*
 * Formats long and double values into text following a DecimalFormat-style pattern; Integer, Long,
 * Float, int and float are widened first. The inner Pattern parses the pattern into prefix and
 * suffix text, digit counts, grouping size, a percent multiplier, padding and significant-digit
 * limits, and the formatter only reads those settings. Each format call clears the instance's
 * buffer, writes the bare digits through formatLong or formatDouble, then adjustFinalString wraps
 * them in prefix, suffix and padding and prepends any minus sign. The buffer and pattern are
 * per-instance fields used by every call, so applyPattern changes all later output, and
 * overlapping calls on one instance would write into the same buffer.
 */
package com.raltelin.util.j2me;

/**
 * Lightweight version of java.text.DecimalFormat.  Formats instances of
 * Integer, Long and Float as well as primitive numbers.  Only supports
 * a subset of the general DecimalFormat pattern syntax.
 */
public final class J2meDecimalFormat {
    /**
     * Plain-notation bounds: a nonzero scaled double at or above 1.0E19, or at or below 1.0E-19,
     * bypasses the pattern and goes to formatInFallbackScientificNotation.
     */
    private static final double MAX_DOUBLE = 1.0E19d;
    private static final double MIN_DOUBLE = 1.0E-19d;
    /**
     * Table of 10^0 through 10^1022 built by repeated multiplication; getPowerOf10, log10 and the
     * rounding guard index into it, so exponents must stay below 1023, and entries past 10^308
     * exceed the double range and hold positive infinity.
     */
    private static final double[] POWERS_OF_10_DOUBLE = new double[1023];
    static {
        POWERS_OF_10_DOUBLE[0] = 1.0;
        for (int i = 1; i < POWERS_OF_10_DOUBLE.length; ++i) {
            POWERS_OF_10_DOUBLE[i] = POWERS_OF_10_DOUBLE[i - 1] * 10.0;
        }
    }
    
    /**
     * Parsed pattern settings; applyPattern rewrites this object in place rather than replacing
     * it.
     */
    private Pattern pattern;

    /**
     * Each instance has its own buffer, created by the constructor. Every format call clears it
     * first, and the result is returned as a new String.
     */
    private StringBuffer buffer;

    /**
     * The empty pattern gives the defaults of Pattern.setDefaultPattern: grouping by 3, no forced
     * integer or fraction zeros and up to 5 fraction digits, so format(1234.5) yields "1,234.5".
     */
    public J2meDecimalFormat() {
        this("");
    }

    /**
     * A null pattern is rejected before the buffer is made; an empty one uses Pattern's default
     * constructor instead of parsing.
     */
    public J2meDecimalFormat(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("Null pattern");
        }
        initialize();
        if (pattern.length() == 0) {
            this.pattern = new Pattern();
        } else {
            this.pattern = new Pattern(pattern);
        }
    }

    /**
     * An empty string restores the defaults. A pattern that fails to parse throws
     * IllegalArgumentException after some settings were already reset, so the instance keeps a mix
     * of old and new settings.
     */
    public void applyPattern(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("Null pattern");
        }
        this.pattern.applyPattern(pattern);
    }

    public String format(Integer value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        return format((long) value.intValue());
    }

    /**
     * A null Long makes longValue throw, and that is rethrown as IllegalArgumentException,
     * matching the explicit null check for Integer.
     */
    public String format(Long value) {
        long longValue;
        try {
            longValue = value.longValue();
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
        return format(longValue);
    }

    public String format(Float value) {
        float floatValue;
        try {
            floatValue = value.floatValue();
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
        return format((double) floatValue);
    }

    public String format(int value) {
        return format((long) value);
    }

    /**
     * The digits are built from the absolute value and the minus sign is added last, so it lands
     * in front of the prefix and any padding, e.g. pattern "$#" formats -5 as "-$5".
     */
    public String format(long value) {
        boolean negative = false;
        if (value < 0) {
            negative = true;
        }
        buffer.setLength(0);
        formatLong(Math.abs(value));
        adjustFinalString(negative);
        return buffer.toString();
    }

    public String format(float value) {
        return format((double) value);
    }

    /**
     * NaN becomes "?" with no prefix or suffix; negative zero fails the value < 0.0 test and so
     * prints without a sign.
     */
    public String format(double value) {
        String result = null;
        if (Double.isNaN(value)) {
            result = "?";
        } else {
            boolean negative = false;
            if (value < 0.0) {
                negative = true;
            }
            buffer.setLength(0);
            formatDouble(Math.abs(value));
            adjustFinalString(negative);
            result = buffer.toString();
        }
        return result;
    }

    private void initialize() {
        buffer = new StringBuffer();
    }

    /**
     * Multiplies by the pattern's multiplier (100 after '%'), then either rounds to significant
     * digits or prints the exact integer. Optional '#' fraction places never appear here; only the
     * minFractionDigits zeros follow the separator, e.g. "#,##0.00" turns 1234567 into
     * "1,234,567.00".
     */
    private void formatLong(final long val) {
        long scaled = val * pattern.getMultiplier();
        if (pattern.getMaxSignificantDigits() > 0) {
            adjustSignificantDigits(scaled);
        } else {
            buffer.append(String.valueOf(scaled));
            // The whole buffer is integer digits at this point, so its length is the integer
            // length; passing minFractionDigits lets a lone 0 be dropped when fraction zeros
            // follow, e.g. "#.00" prints 0 as ".00".
            adjustIntegerPart(buffer.length(), pattern.getMinFractionDigits());
            if (pattern.containsDot()
                    || pattern.getMinFractionDigits() > 0) {
                buffer.append(".");
            }
            for (int i = 0; i < pattern.getMinFractionDigits(); ++i) {
                buffer.append("0");
            }
        }
    }

    /**
     * Extreme magnitudes use the fallback notation, '@' patterns round to significant digits, and
     * everything else is rounded by adding half a unit of the last kept fraction place and then
     * truncating.
     */
    private void formatDouble(final double val) {
        double scaled = val * pattern.getMultiplier();
        if (scaled != 0.0d && (scaled >= MAX_DOUBLE || scaled <= MIN_DOUBLE)) {
            formatInFallbackScientificNotation(scaled);
        } else if (pattern.getMaxSignificantDigits() > 0) {
            adjustSignificantDigits(scaled);
        } else {
            int fractionIndex;
            int fractionDigits = pattern.getMaxFractionDigits();
            // Half a unit in the last kept place, e.g. 0.05 for one fraction digit, so truncating
            // after the addition rounds half up: 1.25 becomes 1.3 while 1.24 stays 1.2.
            double roundingGuard = 5.0 / POWERS_OF_10_DOUBLE[fractionDigits + 1];
            doubleToString(buffer, scaled + roundingGuard);
            // When the text has no separator, one is appended with fractionDigits zeros so the
            // truncation and trimming below see the same shape as for fractional text.
            if ((fractionIndex = indexOf(buffer, '.')) < 0) {
                fractionIndex = buffer.length();
                buffer.append('.');
                for (int index = 0; index < fractionDigits; ++index) {
                    buffer.append('0');
                }
            }
            // Keeps at most getMaxFractionDigits digits after the separator; the digits beyond it
            // only served the rounding guard.
            int removedPartIdx = Math.min(buffer.length(), fractionIndex + 1
                    + pattern.getMaxFractionDigits());
            buffer.delete(removedPartIdx, buffer.length());
            int constraintIdx = fractionIndex + 1;
            // Pads to minFractionDigits and trims trailing zeros above that minimum.
            adjustFractionPart(constraintIdx);
            // Reused as the count of fraction digits left, which tells adjustIntegerPart whether a
            // leading 0 may be dropped.
            constraintIdx = buffer.length() - (fractionIndex + 1);
            adjustIntegerPart(fractionIndex, constraintIdx);
            // A separator with nothing after it is removed only when the pattern has no '.', so
            // "#.##" formats 3.0 as "3." while "#" gives "3".
            if (buffer.charAt(buffer.length() - 1) == '.'
                    && ! pattern.containsDot()) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }
    }

    /**
     * Works on the first length characters, which must be the integer digits. Either drops a
     * single leading 0 when there is no minimum integer count and fraction digits follow, or
     * left-pads with zeros to getMinIntegerDigits and inserts ',' every getGroupingSize digits
     * counting leftwards from the units digit.
     */
    private void adjustIntegerPart(int length, int fractionLength) {
        if (buffer.charAt(0) == '0'
                && pattern.getMinIntegerDigits() == 0 && fractionLength > 0) {
            buffer.deleteCharAt(0);
        } else {
            int cnt = length;
            while (cnt++ < pattern.getMinIntegerDigits()) {
                buffer.insert(0, "0");
            }
            // Integer length after padding; separators are inserted from the right end backwards
            // so the indices still to visit stay valid, e.g. seven digits with size 3 get ',' at
            // index 4 and then at 1.
            int lastUnderscoreIdx = Math.max(length, pattern.getMinIntegerDigits());
            cnt = 1;
            for (int i = lastUnderscoreIdx - 1; i > 0; --i, ++cnt) {
                if (cnt % pattern.getGroupingSize() == 0) {
                    buffer.insert(i, ",");
                }
            }
        }
    }

    /**
     * start is the index just after the separator. Zeros are appended up to getMinFractionDigits,
     * then trailing zeros are trimmed but never below that minimum, e.g. minimum 2 turns "1.500"
     * into "1.50" and "1.5" into "1.50".
     */
    private void adjustFractionPart(int start) {
        int lengthConstraint = buffer.length() - start;
        int cnt = lengthConstraint;
        while (cnt++ < pattern.getMinFractionDigits()) {
            buffer.append("0");
        }
        int constraintIdx = buffer.length() - 1;
        while (constraintIdx >= start
                && constraintIdx  >= pattern.getMinFractionDigits() + start
                && buffer.charAt(constraintIdx) == '0') {
            constraintIdx--;
        }
        buffer.delete(constraintIdx + 1, buffer.length());
    }

    /**
     * Rounds val to getMaxSignificantDigits digits and places the separator, trimming trailing
     * fraction zeros while keeping at least getMinSignificantDigits digits. No grouping and no
     * integer or fraction digit rules apply on this path.
     */
    private void adjustSignificantDigits(double val) {
        // Zero has no logarithm, so it is written directly as "0." followed by
        // minSignificantDigits zeros.
        if (val == 0.0) {
            buffer.append("0.");
            while (buffer.length() - 2 < pattern.getMinSignificantDigits()) {
                buffer.append("0");
            }
            return;
        }
        // n is the decimal exponent of the last kept digit and num the kept digits as an integer,
        // e.g. with "@@##" the value 0.0123456 gives log10 -2, n = -5 and num 1235.
        int n = log10(val) + 1 - pattern.getMaxSignificantDigits();
        double num = Math.floor(val * getPowerOf10(-n) + 0.5);
        buffer.append(String.valueOf((long) num));
        // Positive n means the kept digits end left of the units place, so n zeros restore the
        // magnitude, e.g. "@@@" turns 1234.5 into 123 and then "1230".
        if (n > 0) {
            while (n > 0) {
                buffer.append("0");
                --n;
            }
        } else if (n < 0) {
            // k is the index where the separator goes; when it is negative, leading zeros are
            // prepended until it reaches 0, e.g. "1235" with n = -5 becomes "01235" and k = 0.
            int k = buffer.length() + n;
            while (k < 0) {
                buffer.insert(0, "0");
                ++k;
            }
            // Leading zeros are not significant, so the minimum digit count starts after them.
            int startIdx = 0;
            while (startIdx < buffer.length() && buffer.charAt(startIdx) == '0') {
                startIdx++;
            }
            int endIdx = buffer.length() - 1;
            while (endIdx >= pattern.getMinSignificantDigits() + startIdx
                    && endIdx  >= k && buffer.charAt(endIdx) == '0') {
                endIdx--;
            }
            buffer.delete(endIdx + 1, buffer.length());
            // Continuing the example, the separator at index 0 and the added leading 0 give
            // "0.01235".
            buffer.insert(Math.min(k, buffer.length()), ".");
            if (buffer.charAt(0) == '.') {
                buffer.insert(0, "0");
            }
            if (buffer.charAt(buffer.length() - 1) == '.') {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }
    }

    /**
     * Negative exponents use the reciprocal of the table entry; the magnitude must be at most
     * 1022.
     */
    private double getPowerOf10(int exponent) {
        return exponent < 0 ? 1.0 / POWERS_OF_10_DOUBLE[-exponent] : POWERS_OF_10_DOUBLE[exponent];
    }

    /**
     * bufferLength is the number's length plus one for a pending minus sign; prefix and suffix
     * never count toward getPaddingWidth. Locations 0 to 3 put the fill before the prefix, between
     * prefix and number, between number and suffix, or after the suffix.
     */
    private void adjustPadding(int bufferLength) {
        switch (pattern.getPaddingLocation()) {
        case 0:
            buffer.insert(0, pattern.getPrefixString());
            // Each fill character is inserted at index 0 after the prefix is already there, so the
            // fill ends up in front of it.
            while (bufferLength++ < pattern.getPaddingWidth()) {
                buffer.insert(0, pattern.getPaddingString());
            }
            buffer.append(pattern.getSuffixString());
            break;
        case 1:
            while (bufferLength++ < pattern.getPaddingWidth()) {
                buffer.insert(0, pattern.getPaddingString());
            }
            buffer.insert(0, pattern.getPrefixString());
            buffer.append(pattern.getSuffixString());
            break;
        case 2:
            buffer.insert(0, pattern.getPrefixString());
            while (bufferLength++ < pattern.getPaddingWidth()) {
                buffer.append(pattern.getPaddingString());
            }
            buffer.append(pattern.getSuffixString());
            break;
        case 3:
            buffer.insert(0, pattern.getPrefixString());
            buffer.append(pattern.getSuffixString());
            while (bufferLength++ < pattern.getPaddingWidth()) {
                buffer.append(pattern.getPaddingString());
            }
            break;
        }
    }

    /**
     * With padding the minus sign reserves one column, yet it is prepended only afterwards, so it
     * precedes both the fill and the prefix.
     */
    private void adjustFinalString(boolean negative) {
        if (pattern.getPaddingWidth() > 0) {
            if (negative) {
                adjustPadding(buffer.length() + 1);
            } else {
                adjustPadding(buffer.length());
            }
        } else {
            buffer.insert(0, pattern.getPrefixString());
            buffer.append(pattern.getSuffixString());
        }
        if (negative) {
            buffer.insert(0, "-");
        }
    }

    /**
     * Writes five significant digits as d.dddE<power>, ignoring every digit setting of the
     * pattern; prefix, suffix, padding and sign are still added afterwards. For example 1.5E20
     * gives n = 16 and num 15000, trimmed to "15", then "1.5E20".
     */
    private void formatInFallbackScientificNotation(double scaled) {
        final int fractionLength = 5;
        int n = log10(scaled) + 1 - fractionLength;
        double num = Math.floor(scaled * getPowerOf10(-n) + 0.5);
        buffer.append(String.valueOf((long) num));
        int power = log10(scaled);
        int endIdx = buffer.length() - 1;
        // Trailing zeros are trimmed but at least two digits stay, so 1.0E20 prints as "1.0E20"
        // rather than "1.E20".
        while (endIdx > 1 && buffer.charAt(endIdx) == '0') {
            endIdx--;
        }
        buffer.delete(endIdx + 1, buffer.length());
        // This is a fallback notation:  It doesn't take minfraction
        // into account.
        buffer.insert(1, ".");
        buffer.append("E");
        buffer.append(String.valueOf(power));
    }

    // Appends d to buff, expanding any exponential notation produced by
    // String.valueOf() into plain decimal digits.
    private static void doubleToString(StringBuffer buff, double d) {
        // String.valueOf switches to E notation for magnitudes below 10^-3 or at least 10^7.
        buff.append(String.valueOf(d));
        int expIndex = indexOf(buff, 'E'); 
        if (expIndex >= 0) {
            int power = findPower(buff);
            // delete the exponent
            buff.delete(expIndex, buff.length());
            int oldDotIdx = indexOf(buff, '.');
            buff.deleteCharAt(oldDotIdx);
            // The separator moves by the exponent: "1.5E-5" leaves digits "15" and position -4,
            // four zeros are prepended and the result is "0.000015"; "1.2345E7" becomes
            // "12345000.0".
            int newDotIdx = power + oldDotIdx;
            if (newDotIdx < 0) {
                while (newDotIdx < 0) {
                    buff.insert(0, "0");
                    newDotIdx++;
                }
            } else {
                while (buff.length() < newDotIdx) {
                    buff.append("0");
                }
            }
            buff.insert(newDotIdx, ".");
            if (buff.charAt(0) == ".".charAt(0)) {
                buff.insert(0, "0");
            }
            if (buff.charAt(buff.length() - 1) == ".".charAt(0)) {
                buff.append("0");
            }
        }
    }

    private static int indexOf(StringBuffer buff, char c) {
        for (int i = 0; i < buff.length(); ++i) {
            if (buff.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    // Parses the exponent that follows the 'E' in buff.
    private static int findPower(StringBuffer buff) {
        int startIdx;
        int expIndex = indexOf(buff, 'E');
        if (buff.charAt(expIndex + 1) == '-') {
            startIdx = 1;
        } else {
            startIdx = 0;
        }

        int power = 0;
        int incr = 1;
        // Digits are read from the last character back to just after the 'E' or its '-', with incr
        // giving each place value; only digits may follow the sign.
        for (int i = buff.length() - 1; i > expIndex + startIdx; --i) {
            power += (buff.charAt(i) - '0') * incr;
            incr *= 10;
        }

        if (startIdx == 1) {
            power = -power;
        }
        return power;
    }

    /**
     * Returns floor(log10(x)) by scanning the power table: below 1, the first i with 10^-i <= x
     * gives -i, e.g. 0.05 gives -2; otherwise the largest power not above x, e.g. 1234.5 gives 3.
     * Zero and negative x throw.
     */
    private static int log10(double x) {
        if (x <= 0) {
            throw new IllegalArgumentException();
        }
        if (x < 1) {
            for (int i = 0; i < POWERS_OF_10_DOUBLE.length; ++i) {
                if (1.0 / POWERS_OF_10_DOUBLE[i] <= x) {
                    return -i;
                }
            }
        } else {
            for (int i = 0; i < POWERS_OF_10_DOUBLE.length; ++i) {
                if (POWERS_OF_10_DOUBLE[i] == x) {
                    return i;
                } else if (POWERS_OF_10_DOUBLE[i] > x) {
                    return i - 1;
                }
            }
        }
        return 0;
    }

    /**
     * Parsed pattern state, filled by the parsing helpers in a fixed order from applyPattern and
     * read by the formatter only through the getters.
     */
    private final class Pattern {
        private StringBuffer prefix;
        private StringBuffer suffix;
        /**
         * Scratch buffer collecting the numeric subpattern, shared by removePrefixSuffix and
         * adjustSignificantDigits.
         */
        private StringBuffer significant;
        private int minIntegerDigits;
        private int groupingSize;
        private int minFractionDigits;
        /**
         * Optional '#' fraction places allowed beyond minFractionDigits.
         */
        private int extraFractionDigits;
        private int multiplier;
        private boolean dot;
        private int minSignificantDigits;
        private int maxSignificantDigits;
        /**
         * 0 to 3 select where adjustPadding puts the fill; applyPattern sets -1, which is never
         * read because paddingWidth then stays 0 and padding is skipped.
         */
        private int paddingLocation;
        /**
         * Width the number must reach, equal to the count of pattern characters in the numeric
         * part, e.g. 8 for "*x#,##0.00".
         */
        private int paddingWidth;
        private char paddingChar;
        private String paddingString;

        public Pattern() {
            initialize_Buffers();
            setDefaultPattern();
        }

        public Pattern(String pattern) {
            initialize_Buffers();
            applyPattern(pattern);
        }

        /**
         * Padding is cut out first, then either the '@' route or the split into prefix, numeric
         * part and suffix followed by the integer and fraction parts. In the '@' route the integer
         * and fraction settings keep their earlier values, which the formatter ignores while
         * getMaxSignificantDigits is positive.
         */
        public void applyPattern(String pattern) {
            if (pattern.length() == 0) {
                prefix.setLength(0);
                suffix.setLength(0);
                setDefaultPattern();
            } else {
                prefix.setLength(0);
                suffix.setLength(0);
                paddingLocation = -1;
                dot = false;
                paddingWidth = 0;
                multiplier = 1;
                minSignificantDigits = 0;
                maxSignificantDigits = 0;
                if (checkPadding(pattern)) {
                    pattern = setPadding(pattern);
                }
                if (checkSignificant(pattern)) {
                    pattern = adjustSignificantDigits(pattern);
                    setMinMaxSignificant(pattern);
                } else {
                    String digit;
                    String fraction;
                    pattern = removePrefixSuffix(pattern);
                    int dotIdx = pattern.indexOf('.');
                    if (dotIdx < 0) {
                        digit = pattern;
                        fraction = "";
                    } else {
                        dot = true;
                        digit = pattern.substring(0, dotIdx);
                        fraction = pattern.substring(dotIdx + 1);
                    }
                    setDigitPart(digit);
                    setFractionPart(fraction);
                }
            }
        }

        public String getPrefixString() {
            return prefix.toString();
        }

        public String getSuffixString() {
            return suffix.toString();
        }

        public int getMinIntegerDigits() {
            return minIntegerDigits;
        }

        public int getGroupingSize() {
            return groupingSize;
        }

        public int getMinFractionDigits() {
            return minFractionDigits;
        }

        public int getMaxFractionDigits() {
            return minFractionDigits + extraFractionDigits;
        }

        public int getMultiplier() {
            return multiplier;
        }

        public boolean containsDot() {
            return dot;
        }

        public int getMinSignificantDigits() {
            return minSignificantDigits;
        }

        public int getMaxSignificantDigits() {
            return maxSignificantDigits;
        }

        public int getPaddingLocation() {
            return paddingLocation;
        }

        public int getPaddingWidth() {
            return paddingWidth;
        }

        public char getPaddingChar() {
            return paddingChar;
        }

        public String getPaddingString() {
            return paddingString;
        }

        private void initialize_Buffers() {
            prefix = new StringBuffer();
            suffix = new StringBuffer();
            significant = new StringBuffer();
        }

        private void setDefaultPattern() {     
            minIntegerDigits = 0;
            groupingSize = 3;
            minFractionDigits = 0;
            extraFractionDigits = 5;
            paddingWidth = 0;
            minSignificantDigits = 0;
            maxSignificantDigits = 0;
            multiplier = 1;
            dot = false;                    
            paddingLocation = 0;        
        }

        /**
         * Text before the first unquoted special character becomes the prefix, every other
         * non-special character goes to the suffix, and the special characters are returned. Quote
         * marks are dropped and toggle literal mode; an unquoted '%' is kept as text and sets the
         * multiplier to 100, and a second one throws.
         */
        private String removePrefixSuffix(String pattern) {
            significant.setLength(0);
            boolean inQuotedPart = false;
            StringBuffer curr = prefix;
            for (int i = 0; i < pattern.length(); ++i) {
                char c = pattern.charAt(i);
                if (c == '\'') {
                    if (inQuotedPart) {
                        inQuotedPart = false;
                    } else {
                        inQuotedPart = true;
                    }
                } else if (inQuotedPart) {
                    curr.append(String.valueOf(c));
                } else {
                    if (c == '%') {
                        if (multiplier == 100) {
                            throw new IllegalArgumentException("Too many percent/per mille characters '%'");
                        } else {
                            curr.append(String.valueOf(c));
                        }
                        multiplier = 100;
                    } else {
                        if (getIsSpecialCharacter(c)) {
                            significant.append(String.valueOf(c));
                            curr = suffix;
                        } else {
                            curr.append(String.valueOf(c));
                        }
                    }
                }
            }
            return significant.toString();
        }

        /**
         * Grouping size is the number of characters after the last ','; without a ',' it is 1000,
         * a separator every 1000 digits. minIntegerDigits counts '0's from the right up to the
         * first '#', e.g. "#,#00" gives size 3 and minimum 2; a '0' left of a '#' or a trailing
         * ',' throws.
         */
        private void setDigitPart(String digit) {
            minIntegerDigits = 0;
            groupingSize = 1000;   
            for (int i = digit.length() - 1; i >= 0; --i) {
                if (digit.charAt(i) == ',') {
                    groupingSize = digit.length() - i - 1;
                    break;
                }
            }
            if (groupingSize == 0) {
                throw new IllegalArgumentException("Malformed pattern");
            }
            for (int i = digit.length() - 1; i >= 0; --i) {
                if (digit.charAt(i) == '0') {
                    minIntegerDigits += 1;
                } else if (digit.charAt(i) == '#') {
                    while (--i >= 0) {
                        if (digit.charAt(i) == '0') {
                            throw new IllegalArgumentException("Unexpected '0' in pattern");
                        }
                    }
                    break;
                }
            }
        }

        /**
         * The '0's before the first '#' give minFractionDigits and the rest count as optional
         * places, e.g. "00##" gives 2 and 2; a '0' after a '#', a second '.' or any ',' throws.
         */
        private void setFractionPart(String fraction) {
            if (fraction.indexOf('.') >= 0) {
                throw new IllegalArgumentException("Multiple decimal separators");
            }
            if (fraction.indexOf(',') >= 0) {
                throw new IllegalArgumentException("Malformed pattern");
            }
            int index = fraction.length();
            for (int i = 0; i < fraction.length(); ++i) {
                if (fraction.charAt(i) == '#') {
                    index = i;
                    for (int j = index + 1; j < fraction.length(); ++j) {
                        if (fraction.charAt(j) == '0') {
                            throw new IllegalArgumentException("Unexpected '0' in pattern");
                        }
                    }
                    break;
                }
            }
            minFractionDigits = index;
            extraFractionDigits = fraction.length() - minFractionDigits;
        }

        /**
         * Reports whether an unquoted '@' appears; an unclosed quote throws only when no such '@'
         * is found first.
         */
        private boolean checkSignificant(String pattern) {
            boolean inQuotedPart = false;
            for (int i = 0; i < pattern.length(); ++i) {
                char c = pattern.charAt(i);
                if (! inQuotedPart && c == '@') {
                    return true;
                }
                if (c == '\'') {
                    if (inQuotedPart) {
                        inQuotedPart = false;
                    } else {
                        inQuotedPart = true;
                    }
                }
            }
            if (inQuotedPart) {
                throw new IllegalArgumentException("Malformed pattern");
            }
            return false;
        }

        /**
         * Splits an '@' pattern: text up to the first '@' or '#' becomes the prefix, the run of
         * '@' and '#' is returned, and the rest becomes the suffix. Unquoted special characters
         * outside that run throw; quote marks are dropped.
         */
        private String adjustSignificantDigits(String pattern) {
            boolean inQuotedPart = false;
            significant.setLength(0);
            int i = 0; 
            while (pattern.charAt(i) != '@' && pattern.charAt(i) != '#') {
                if (! inQuotedPart && getIsSpecialCharacter(pattern.charAt(i))) {
                    throw new IllegalArgumentException("Malformed pattern");
                }
                if (pattern.charAt(i) == '\'') {
                    if (inQuotedPart) {
                        inQuotedPart = false;
                    } else {
                        inQuotedPart = true;
                    }
                } else {
                    prefix.append(String.valueOf(pattern.charAt(i)));
                }
                ++i;
            }
            while (i < pattern.length()
                    && (pattern.charAt(i) == '@' || pattern.charAt(i) == '#')) {
                significant.append(String.valueOf(pattern.charAt(i)));
                i++;
            }
            while (i < pattern.length()) {
                if (! inQuotedPart && getIsSpecialCharacter(pattern.charAt(i))) {
                    throw new IllegalArgumentException("Malformed pattern");
                }
                if (pattern.charAt(i) == '\'') {
                    if (inQuotedPart) {
                        inQuotedPart = false;
                    } else {
                        inQuotedPart = true;
                    }
                } else {
                    suffix.append(String.valueOf(pattern.charAt(i)));
                }
                ++i;
            }
            return significant.toString();
        }

        /**
         * Expects optional '#', then '@'s counted as the minimum, then '#'s added for the maximum,
         * e.g. "#@@##" gives 2 and 4; any other order throws.
         */
        private void setMinMaxSignificant(String pattern) {
            minSignificantDigits = 0;
            int i = 0;
            // skip '#'
            while (pattern.charAt(i) == '#') {
                ++i;
            }
            while (i < pattern.length() && pattern.charAt(i) == '@') {
                ++i;
                minSignificantDigits += 1;
            }
            maxSignificantDigits = minSignificantDigits;
            while (i < pattern.length() && pattern.charAt(i) == '#') {
                ++i;
                maxSignificantDigits += 1;
            }
            if (i != pattern.length()) {
                throw new IllegalArgumentException ("Malformed pattern");
            }
        }

        /**
         * Counts unquoted '*' that have a character after them; more than one, or a pattern ending
         * in '*', throws. True means exactly one padding designator.
         */
        private boolean checkPadding(String pattern) {
            boolean inQuotedPart = false;
            int cnt = 0;
            for (int i = 0; i < pattern.length(); ++i) {
                char c = pattern.charAt(i);
                if (c == '\'') {
                    if (inQuotedPart) {
                        inQuotedPart = false;
                    } else {
                        inQuotedPart = true;
                    }
                } else if (! inQuotedPart && c == '*' && i + 1 < pattern.length()) {
                    cnt += 1;
                }
            }
            if (cnt > 1) {
                throw new IllegalArgumentException("Malformed pattern: too many padding designators ('*').");
            }
            if (pattern.length() > 0
                    && pattern.charAt(pattern.length() - 1) == '*') {
                throw new IllegalArgumentException("Malformed pattern");
            }
            if (cnt == 1) {
                return true;
            }
            return false;
        }

        /**
         * Locates the '*' and its fill character relative to the numeric part to choose a
         * location, sets the width to the numeric part's length, and returns the pattern without
         * the two-character designator. A designator anywhere else leaves the end index short of
         * the length, which throws.
         */
        private String setPadding(String pattern) {
            paddingWidth = 0;
            int i = getSpecialCharacterIdx(0, pattern);
            int newPatternStartIdx = 0;
            int newPatternEndIdx = 0;
            // Location 0: the '*' is the first character and the first special one, e.g.
            // "*x#,##0.00" gives fill 'x' and width 8.
            if (i == 0 && pattern.charAt(i) == '*') {
                newPatternStartIdx = i;
                paddingLocation = 0;
                paddingChar = pattern.charAt(i + 1);
                i = getSpecialCharacterIdx(i + 2, pattern);
                int index = getNonSpecialCharacterIdx(i, pattern);
                paddingWidth = index - i;
                i = getSpecialCharacterIdx(index, pattern);
                newPatternEndIdx = i;
            } else {
                if (pattern.charAt(i) == '*') {
                    newPatternStartIdx = i;
                    paddingLocation = 1;
                    paddingChar = pattern.charAt(i + 1);
                    int index = getNonSpecialCharacterIdx(i + 2, pattern);
                    paddingWidth = index - (i + 2);
                    i = getSpecialCharacterIdx(index, pattern);
                    newPatternEndIdx = i;
                } else {
                    int index = getNonSpecialCharacterIdx(i, pattern);
                    paddingWidth = index - i;
                    if (pattern.charAt(index) == '*') {
                        paddingLocation = 2;
                        i = getSpecialCharacterIdx(index + 2, pattern);
                        newPatternStartIdx = index;
                        paddingChar = pattern.charAt(index + 1);
                        newPatternEndIdx = i;
                    } else {
                        paddingLocation = 3;
                        i = getSpecialCharacterIdx(index, pattern);
                        // For location 3 the '*' must be second to last, with the fill character
                        // last.
                        if (i == pattern.length() - 2) {
                            newPatternStartIdx = i;
                            paddingChar = pattern.charAt(i + 1);
                            newPatternEndIdx = pattern.length();
                        }
                    }
                }
            }
            paddingString = new String(new char[]{paddingChar});
            if (newPatternEndIdx != pattern.length()) {
                throw new IllegalArgumentException ("Malformed pattern");
            }
            return pattern.substring(0, newPatternStartIdx) + pattern.substring(newPatternStartIdx + 2);
        }

        /**
         * Skips ordinary and quoted characters and returns the index of the next unquoted special
         * character, or the length.
         */
        private int getSpecialCharacterIdx(int i, String pattern) {
            boolean inQuotedPart = false;
            while (i < pattern.length()
                    && (inQuotedPart || ! getIsSpecialCharacter(pattern.charAt(i)))) {
                if (pattern.charAt(i) == '\'') {
                    if (inQuotedPart) {
                        inQuotedPart = false;
                    } else {
                        inQuotedPart = true;
                    }
                }
                ++i;
            }
            return i;
        }

        /**
         * Skips special characters other than '*', returning the index where the numeric run ends.
         */
        private int getNonSpecialCharacterIdx(int i, String pattern) {
            while (i < pattern.length()
                    && getIsSpecialCharacter(pattern.charAt(i))
                    && pattern.charAt(i) != '*') {
                ++i;
            }
            return i;
        }

        private boolean getIsSpecialCharacter(char c) {
            if (c == '0' || c == '#' || c == ',' || c == '.' || c == '@'
                    || c == '*') {
                return true;
            } else {
                return false;
            }
        }
    }

}
