package com.raltelin.util.j2me;

/**
 * Provides functions for parsing and formatting data of various formats.
 */
public final class J2meDataFormatUtils
{

    /**
     * Array containing the strings that can be parsed as boolean true values.
     */
    private static final String[] BOOLEAN_TRUE_VALUES = { "true", "yes", "t", "1" };

    /**
     * Array containing the strings that can be parsed as boolean false values.
     */
    private static final String[] BOOLEAN_FALSE_VALUES = { "false", "no", "f", "0" };

    /**
     * Parses values such as "($1,234.50)" or "12.5 %". It skips leading blanks, '(' and '-', then
     * currency symbols and blanks. It then reads digits, '.', ',' and '-', and checks the rest for
     * blanks, '%' and ')'. Null, empty or unparsable input gives NaN.
     */
    public static double parseDoubleStrict(final String stringToParse) {
        if (stringToParse == null) {
            return Double.NaN;
        }
        final int strLength = stringToParse.length();
        // Skip leading white space, opening parentheses and negative signs.
        int pos = 0;
        boolean isNegative = false;
        for (; pos < strLength; ++pos) {
            final char ch = stringToParse.charAt(pos);				
            if (!getIsWhiteSpace(ch)) {
                if (ch != '(' && ch != '-') {
                    break;
                }
                isNegative = true;
            }
        }
        // Input made only of blanks, '(' and '-' gives NaN.
        if (pos >= strLength) {
            return Double.NaN;
        }
        // Skip currency symbols and white space.
        for (; pos < strLength; ++pos) {
            final char ch = stringToParse.charAt(pos);				
            if (!getIsCurrencySymbol(ch)) {
                if (!getIsWhiteSpace(ch)) {
                    break;
                }
            }
        }
        if (pos >= strLength) {
            return Double.NaN;
        }
        final int startNum = pos;
        // Find the end of the number.
        while (pos < strLength && getIsNumberChar(stringToParse.charAt(pos), true, true, true)) {
            ++pos;
        }
        // Reached when the first char after the skipped ones is not a digit, '.', ',' or '-', e.g.
        // "abc".
        if (startNum >= pos) {
            return Double.NaN;
        }
        final String numString = stringToParse.substring(startNum, pos);
        String trailingString = "";
        if (pos < strLength) {
            trailingString = stringToParse.substring(pos).trim();
        }
        if ("-".equals(numString) && trailingString.length() == 0) {
            // Just a single negative sign is treated as a 0.
            return 0;
        }
        // Now parse this piece.
        final int numStringLength = numString.length();
        // Commas are dropped wherever they appear, so "1,234.5" becomes "1234.5" and "12,34"
        // becomes "1234".
        final StringBuffer trimmedNumStringBuf = new StringBuffer();
        for (int i = 0; i < numStringLength; ++i) {
            final char ch = numString.charAt(i);
            if (ch != ',') {
                trimmedNumStringBuf.append(ch);
            }
        }
        double value = tryParseDouble(trimmedNumStringBuf.toString(), Double.NaN);
        if (Double.isNaN(value)) {
            return value;
        }
        // Find the end of the string and the last percent sign if any, or flag a problem if we find
        // a non-white-space, non-pct-sign character.
        boolean foundPercent = false;
        pos = 0;
        // Blanks, '%' and ')' may come in any order and number; several '%' still divide only
        // once.
        for (; pos < trailingString.length(); ++pos) {
            final char ch = trailingString.charAt(pos);
            if (getIsWhiteSpace(ch) || ch == '%' || ch == ')') {
                if (ch == '%') {
                    foundPercent = true;
                }
            } else {
                // Any other character terminates: i.e. invalid format.
                break;
            }
        }
        // The loop stopped early on some other char, e.g. "12 kg".
        if (pos != trailingString.length()) {
            return Double.NaN;
        }
        if (foundPercent) {
            // e.g. "12.5 %" gives 0.125.
            value /= 100;
        }
        return isNegative ? -value : value;
    }
    
    /**
     * Parses the specified string as a double, returning the default value if it cannot be parsed.
     */
    public static double tryParseDouble(final String s, final double defaultValue) {
        // Only NumberFormatException maps to the default; the NullPointerException
        // Double.parseDouble throws for null is not caught.
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    /**
     * Looser parse. Up to four ASCII punctuation or currency chars may precede the number, and up
     * to ten non-digit chars may follow it. Examples: "$-12" gives -12, "-.5" gives -0.5, "45%"
     * gives 0.45. Leading whitespace or letters give NaN.
     */
    public static double parseDouble(final String stringToParse) {
        if (stringToParse == null) {
            return Double.NaN;
        }
        final int strLength = stringToParse.length();
        if (strLength > 0) {
            int pos = 0;			
            // Try to find the first number char.
            for (; pos < strLength; ++pos) {
                final char ch = stringToParse.charAt(pos);
                if (getIsNumberChar(ch, false, false, false)) {
                    break;
                }
                if (!getIsSymbolChar(ch)) {
                    return Double.NaN;
                }
            }
            boolean isPercentage = false;			
            int prefixLength = pos;
            boolean endsWithDecimalPoint = false;
            boolean endsWithNegativeSign = false;			
            // '.' is checked before '-', so only the sign-then-point order "-." becomes a signed
            // leading decimal point.
            if (prefixLength > 0 && stringToParse.charAt(prefixLength - 1) == '.') {
                endsWithDecimalPoint = true;
                --prefixLength;
            }
            if (prefixLength > 0 && stringToParse.charAt(prefixLength - 1) == '-') {
                endsWithNegativeSign = true;
                --prefixLength;
            }
            // Counted after removing that sign and point, so "$$$$$5" is rejected but "$$$$-5" is
            // not.
            if (prefixLength > 4) {
                // Reject prefixes longer than four chars.
                return Double.NaN;
            }
            StringBuffer numString = new StringBuffer();
            if (endsWithNegativeSign) {
                numString.append("-");
            }
            if (endsWithDecimalPoint) {
                numString.append(".");
            }
            // We've passed the prefix.  Now find the end of the number.
            while (pos < strLength) {
                final char ch = stringToParse.charAt(pos);
                // Unlike parseDoubleStrict, '-' ends the number here.
                if (!getIsNumberChar(ch, true, true, false)) {
                    break;
                }
                if (ch != ',') {
                    numString.append(ch);
                }
                ++pos;
            }
            final int suffixLength = strLength - pos;
            if (suffixLength > 10) {
                return Double.NaN;
            }
            // Only a lone '%' directly after the number marks a percentage; "45 %" parses as 45.
            if (suffixLength == 1 && stringToParse.charAt(pos) == '%') {
                isPercentage = true;
            } else {
                // Reject strings whose suffix contains further digits.
                for (int i = pos; i < strLength; ++i) {
                    if (getIsNumberChar(stringToParse.charAt(i), false, false, false)) {
                        return Double.NaN;
                    }
                }
            }
            String numberString = numString.toString();
            // Reached for "-" or "$-", where the prefix supplies the sign and no digits follow.
            if ("-".equals(numberString) && suffixLength == 0) {
                // Single negative sign = 0 constant.
                return 0;
            }
            // An all-symbol input such as "$" leaves an empty string, which parses to NaN.
            double value = tryParseDouble(numberString, Double.NaN);
            if (Double.isNaN(value)) {
                return Double.NaN;
            }
            if (isPercentage) {
                value /= 100;
            }
            return value;
        }
        return Double.NaN;
    }
    
    public static String formatDouble(final String value, final String formatStr) {
        return value;
    }
    
    /**
     * Parses the specified string as a boolean value.
     * 
     * @param value
     *                The string to parse.
     * @return The boolean value represented by the specified string.
     * @throws Exception
     *                 If the text string is not a valid boolean value.
     * @throws IllegalArgumentException
     *                 If null is passed.
     */
    public static boolean parseBoolean(final String value)
            throws Exception {
        if (value == null) {
            throw new IllegalArgumentException("Null value passed.");
        }

        // Matching ignores case and surrounding whitespace: " Yes " is true, "F" is false.
        // Anything else, including "", throws.
        final String s = value.trim().toLowerCase();
        // Check the true values.
        for (int i = 0; i < BOOLEAN_TRUE_VALUES.length; ++i) {
            if (BOOLEAN_TRUE_VALUES[i].equals(s)) {
                return true;
            }
        }
        // Check the false values.
        for (int i = 0; i < BOOLEAN_FALSE_VALUES.length; ++i) {
            if (BOOLEAN_FALSE_VALUES[i].equals(s)) {
                return false;
            }
        }
        // There's no way to parse this value as a boolean.
        throw new Exception("Text string (" + s
                + ") is not a valid boolean value.");
    }

    public static boolean parseBoolean(final String value, final boolean defaultValue) {
        try {
            // A null value also gives the default, since IllegalArgumentException is caught as
            // Exception.
            return parseBoolean(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    /**
     * Determines whether or not the specified string represents a boolean
     * value.
     * 
     * @param value
     *                The string to test.
     * @return true If the text string represents a valid boolean value.
     *         Otherwise false this method returns false.
     */
    public static boolean getIsBoolean(final String value) {
        // Null gives false.
        try {
            parseBoolean(value);
            return true;
        } catch (final Exception t) {
            return false;
        }
    }
    
    /**
     * Returns whether the char is one of the supported currency symbols.
     */
    private static boolean getIsCurrencySymbol(final char ch) {
        // Dollar, euro, pound and yen signs.
        return ch == '$' || ch == '\u20ac' || ch == '\u00a3' || ch == '\u00a5';
    }

    /**
     * Returns whether the char is a digit or one of the optionally included number chars.
     */
    private static boolean getIsNumberChar(final char ch,
            final boolean includeDecimalPoint, final boolean includeComma,
            final boolean includeNegativeSign) {
        return (ch >= '0' && ch <= '9' || includeDecimalPoint && ch == '.'
                || includeNegativeSign && ch == '-' || includeComma && ch == ',');
    }

    /**
     * Returns whether the char is a space or a tab.
     */
    private static boolean getIsWhiteSpace(final char ch) {
        // Newlines and other whitespace do not count as blanks here.
        return ch == ' ' || ch == '\t';
    }
    
    private static boolean getIsSymbolChar(final char ch) {
        // The four ranges are the printable ASCII punctuation; digits, letters and space are
        // excluded.
        return ch >= '!' && ch <= '/' || ch >= ':' && ch <= '@' || ch >= '[' && ch <= '`' || ch >= '{' && ch <= '~' ||
                getIsCurrencySymbol(ch);
    }
    
}
