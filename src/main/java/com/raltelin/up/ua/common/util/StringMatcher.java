/*
 * Checks for form fields: email addresses, URLs, and US or UK phone numbers. Email rules are
 * hand-coded character scans over an upper-cased copy; validateEmail returns an error message or
 * null, and the boolean methods wrap it. UK numbers use a pattern compiled once when the class
 * loads, US numbers a matcher for digits and dashes at fixed positions.
 */
package com.raltelin.up.ua.common.util;

import com.raltelin.util.xs.re.XsRegex;

/**
 * A set of common utility methods for testing if a string entered into a field
 * meets some constraint.
 * 
 */
public final class StringMatcher {
    /**
     * The regular expression for UK phone numbers.
     */
    private static final XsRegex UK_PHONE_REGEX;

    static {
        // If parsing throws, the exception is dropped and the field is left null.
        XsRegex ukPhoneRegex = null;
        try {
            ukPhoneRegex = XsRegex.parse("(((\\+44 )|0)[1-9][0-9]{1,3} [0-9][ 0-9]+[0-9])|(0[1-9][0-9]{9})");
        } catch (Exception e) {
            // nop
        }
        UK_PHONE_REGEX = ukPhoneRegex;
    }
    
    public static boolean isValidEmail(final String email) {
    	return validateEmail( email ) == null;
    }
    
    /**
     * Determines if the given <code>email</code> matches a rule allowing
     * an optional email role. <code>email</code> is interpreted as
     * <code>&lt;email&gt;[/&lt;role&gt;]</code> where
     * <code>&lt;email&gt;</code> is a valid email string and the optional role
     * consists of letters and hyphens.
     * 
     */
    public static boolean isValidEmailWithOptionalRole(String email) {
    	boolean result = false;
        int lastSlash = email.lastIndexOf('/');
        if ( lastSlash != -1 ) {
        	String upper = email.toUpperCase();
        	if (!StringMatcher.isValidEmail( upper.substring( 0, lastSlash ) ) ) {
                return false;
            }
            for ( int i = lastSlash + 1; i < upper.length(); i++) {
                char c = upper.charAt(i);
                if ( ( 'A' > c || c > 'Z' ) && c != '-' ) {
                    return false;
                }
            }
            // If some term was indeed specified, we are okay
            if ( lastSlash + 1 != upper.length() ) {
                result = true; 
            }
        } else if (isValidEmail(email)){
        	result = true; 
        }
        return result;
    }

    public static String validateEmail(String email) {
        String error;
        // Null, empty and blank input get the "Enter value" message; every other failure shares
        // the "is invalid" message.
        if (ObjectUtil.isNullOrEmpty(email)) {
            error = "Enter value for \"Email Address\".";
        } else {
            String upperEmail = email.toUpperCase();
            int at = upperEmail.indexOf("@");
            int dot = lastIndexOf(upperEmail, ".");

            if ((at <= 0) || (dot < 0) || (at > dot) || (upperEmail.length() - dot < 2)) {
                error = "\"Email Address\" is invalid.";
            } else {
                for (int i = 0; i < at; i++) {
                    // Local part: letters, digits and . _ % + - only.
                    if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789._%+-".indexOf(upperEmail.charAt(i)) < 0) {
                        return "\"Email Address\" is invalid.";
                    }
                }
                String domFrag = upperEmail.substring(at + 1);
                // Rejects consecutive dots anywhere after the at sign.
                if (contains(domFrag, "..")) {
                    return "\"Email Address\" is invalid.";
                }
                for (int i = at + 1; i < dot; i++) {
                    // Between the at sign and the last dot only letters, digits, dots and hyphens
                    // pass, so a second at sign is rejected here or in the final loop.
                    if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-".indexOf(upperEmail.charAt(i)) < 0) {
                        return "\"Email Address\" is invalid.";
                    }
                }
                for (int i = dot + 1; i < upperEmail.length(); i++) {
                    if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(upperEmail.charAt(i)) < 0) {
                        return "\"Email Address\" is invalid.";
                    }
                }
                return null;
            }
        }
        return error;
    }

    public static final boolean isUrl(final String url) {
        return url != null
                && (url.endsWith(".com") || 
                		url.endsWith( ".org" ) ||
                		url.endsWith(".net") || 
                		url.endsWith( ".edu" ) ||
                		url.startsWith("http://") ||
                		url.startsWith("https://") || url.startsWith("www."));
    }

    public static final boolean isPhoneNumber(final String phone) {
        return isUsPhoneNumber(phone) || isUkPhoneNumber(phone);
    }

    public static final boolean isUkPhoneNumber(final String phone) {
        return UK_PHONE_REGEX.matches(phone);
    }

    /**
     * After trimming, accepts "555-1234", "555-123-4567" and "1-555-123-4567"; the leading "1-" is
     * removed only when the trimmed length is exactly 14. Null gives false.
     */
    public static final boolean isUsPhoneNumber(final String phone) {
        boolean result = false;
        if (phone != null) {
            final String trimmed = phone.trim();
            try {
                if (trimmed.length() == 14 && trimmed.charAt(0) == '1' && trimmed.charAt(1) == '-') {
                    result = matchPhone(trimmed.substring(2));
                } else {
                    result = matchPhone(trimmed);
                }
            } catch (Throwable t) {
                // Any failure while matching is logged as a warning and counted as no match.
                result = false;
                Log.warn("Failed to match phone", t);
            }
        }
        return result;
    }

    private static final boolean matchPhone(final String number) {
        boolean matched = false;
        // The length check keeps charAt(3) in range; only lengths 8 (ddd-dddd) and 12
        // (ddd-ddd-dddd) can match.
        if (number.length() >= 8 && matchDigits(3, number, 0)) {
            int index = 3;
            if (number.charAt(index) == '-') {
                index++;
                if (number.length() == 8) {
                    matched = matchDigits(4, number, index);
                } else if (number.length() == 12) {
                    if (matchDigits(3, number, index)) {
                        index += 3;
                        if (number.charAt(index) == '-') {
                            index++;
                            matched = matchDigits(4, number, index);
                        }
                    }
                }
            }
        }
        return matched;
    }

    private static final boolean matchDigits(final int numberOfDigits, final String toMatch, final int startAt) {
        boolean matched = false;
        // A string too short for the requested run of digits gives false rather than throwing.
        if (toMatch.length() >= startAt + numberOfDigits) {
            for (int i = startAt; i < startAt + numberOfDigits; i++) {
                final char c = toMatch.charAt(i);
                if (!Character.isDigit(c)) {
                    return false;
                }
            }
            matched = true;
        }
        return matched;
    }

    /**
     * Finds the last match by repeated forward search from one past the previous hit, so overlaps
     * count: ".." in "..." gives 1. A null, empty or blank source gives -1.
     */
    public static int lastIndexOf(final String source, final String sub) {
        final int result;
        if (ObjectUtil.isNullOrEmpty(source)) {
            result = -1;
        } else {
            int index = source.indexOf(sub);
            if (index == -1) {
                result = -1;
            } else {
                int last = -1;
                do {
                    last = index;
                    index = source.indexOf(sub, index + 1);
                } while (index >= 0);
                result = last;
            }
        }
        return result;
    }

    public static boolean contains(final String text, final String search) {
        // A null text throws a NullPointerException.
        return text.indexOf(search) >= 0;
    }
}
