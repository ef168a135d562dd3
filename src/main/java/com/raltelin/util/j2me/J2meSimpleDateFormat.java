/*
 * Formats a Date as text according to a pattern of letters, literal text and quotes. The
 * constructor gives the pattern to FormatParser, which splits it into runs of one repeated letter,
 * runs of other text and runs of quote characters, and turns them into FormatPart objects. format
 * loads the date into the single J2meCalendar this instance owns, then joins each part's text in
 * pattern order. Every part reads fields from that same calendar state. setTimeZone changes that
 * calendar, so it affects every later format call.
 */
package com.raltelin.util.j2me;

import com.raltelin.util.j2me.collections.WlArrayList;
import com.raltelin.util.time.TimeZoneFormatUtils;

import java.util.Calendar;
import java.util.Date;

public final class J2meSimpleDateFormat {
    /**
     * Indexed directly by the Calendar.MONTH value, which counts January as 0. That is why the
     * month parts are built with a calendar offset of 0.
     */
    private static final String[] MONTH_NAMES_SHORT = new String[] {
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "May",
        "Jun",
        "Jul",
        "Aug",
        "Sep",
        "Oct",
        "Nov",
        "Dec"
    };

    private static final String[] MONTH_NAMES_LONG = new String[] {
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December"
    };

    /**
     * Indexed by DAY_OF_WEEK minus 1: Calendar.SUNDAY is 1, so Sunday maps to index 0.
     */
    private static final String[] DAY_NAMES_SHORT = new String[] {
        "Sun.",
        "Mon.",
        "Tues.",
        "Weds.",
        "Thurs.",
        "Fri.",
        "Sat."
    };

    private static final String[] DAY_NAMES_LONG = new String[] {
        "Sunday",
        "Monday",
        "Tuesday",
        "Wednesday",
        "Thursday",
        "Friday",
        "Saturday"
    };

    /**
     * Indexed by the Calendar.AM_PM value, where AM is 0 and PM is 1.
     */
    private static final String[] AM_PM_NAMES_SHORT = new String[] {
        "a",
        "p"
    };

    private static final String[] AM_PM_NAMES_LONG = new String[] {
        "AM",
        "PM"
    };

    private final FormatPart[] FORMAT_PARTS;
    /**
     * Mutable and reused by every format call on this instance; each call overwrites its time
     * before any part reads it.
     */
    private final J2meCalendar CALENDAR;

    public J2meSimpleDateFormat(String formatString) {
        FORMAT_PARTS = new FormatParser(formatString).getFormatParts();
        CALENDAR = J2meCalendar.getInstance();
    }

    public String format(Date date) {
        // Must happen before the loop, because every part reads the calendar fields of this date.
        CALENDAR.setTime(date);

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < FORMAT_PARTS.length; i++) {
            sb.append(FORMAT_PARTS[i].getFormattedPart(CALENDAR));
        }

        return sb.toString();
    }

    public void setTimeZone(J2meTimeZone tz) {
        CALENDAR.setTimeZone(tz);
    }

    /**
     * One piece of the parsed pattern; it turns the calendar's current state into the text for
     * that piece.
     */
    private interface FormatPart {
        public String getFormattedPart(J2meCalendar calendar);
    }

    /**
     * Fixed text from the pattern that ignores the calendar; quoted text and each escaped quote
     * become instances of this.
     */
    private static final class Literal implements FormatPart {
        private final String LITERAL;

        public Literal(String literal) {
            if (literal == null) {
                throw new IllegalArgumentException();
            }

            LITERAL = literal;
        }

        public String getFormattedPart(J2meCalendar calendar) {
            return LITERAL;
        }
    }

    /**
     * Base for pattern-letter parts; LENGTH is how many times the letter was repeated, for example
     * 4 for "yyyy".
     */
    private static abstract class NonLiteral implements FormatPart {
        private final int LENGTH;

        protected NonLiteral(int length) {
            if (length < 1) {
                throw new IllegalArgumentException();
            }

            LENGTH = length;
        }

        protected final int getLength() {
            return LENGTH;
        }

        /**
         * Left-pads with zeros up to size but never truncates: 7 with size 2 gives "07", while 123
         * with size 2 stays "123".
         */
        protected final String getValuePaddedTo(int value, int size) {
            String fmtVal = Integer.toString(value);

            int fmtValLen = fmtVal.length();
            if (fmtValLen < size) {
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < size - fmtValLen; i++) {
                    sb.append('0');
                }
                sb.append(fmtVal);

                fmtVal = sb.toString();
            }

            return fmtVal;
        }

        protected final String getValuePaddedToLength(int value) {
            return getValuePaddedTo(value, LENGTH);
        }

        public abstract String getFormattedPart(J2meCalendar calendar);
    }

    /**
     * Maps a calendar field to a name: the field value minus CALENDAR_OFFSET indexes into the long
     * or short name table.
     */
    private static final class Enumerated extends NonLiteral {
        private final int CALENDAR_FIELD;
        private final int THRESHOLD; // Maximum length (in characters) at which short names (if present) are used instead of long names
        private final String[] LONG_NAMES;
        private final String[] SHORT_NAMES_IF_ANY;
        private final int CALENDAR_OFFSET;

        public Enumerated(int length, int calendarField, int threshold, String[] longNames, String[] shortNamesIfAny, int calendarOffset) {
            super(length);

            if (longNames == null || calendarOffset < 0) { // No short-name list is fine, but a long-name list mandatory
                throw new IllegalArgumentException();
            }

            CALENDAR_FIELD = calendarField;
            THRESHOLD = threshold;
            LONG_NAMES = longNames;
            SHORT_NAMES_IF_ANY = shortNamesIfAny;
            CALENDAR_OFFSET = calendarOffset;
        }

        public String getFormattedPart(J2meCalendar calendar) {
            // For 'E' on a Sunday, DAY_OF_WEEK is 1 and the offset is 1, so val is 0. "EEE"
            // (length 3, threshold 3) gives "Sun.", while "EEEE" gives "Sunday".
            int val = calendar.get(CALENDAR_FIELD) - CALENDAR_OFFSET;
            return (getLength() <= THRESHOLD && SHORT_NAMES_IF_ANY != null) ? SHORT_NAMES_IF_ANY[val] : LONG_NAMES[val];
        }
    }

    /**
     * Numeric field zero-padded to the pattern length, so "mm" shows minute 5 as "05".
     */
    private static final class PaddedCalendarField extends NonLiteral {
        private final int CALENDAR_FIELD;
        private final int DISPLAY_OFFSET; // Offset between number displayed and value of calendar field, if any

        public PaddedCalendarField(int length, int calendarField, int displayOffset) {
            super(length);

            // Only the fields that addFmtPart builds this class for are accepted; any other field
            // is rejected when the part is built.
            if (calendarField != Calendar.DAY_OF_MONTH &&
                    calendarField != Calendar.HOUR &&
                    calendarField != Calendar.MINUTE &&
                    calendarField != Calendar.MONTH &&
                    calendarField != Calendar.HOUR_OF_DAY &&
                    calendarField != Calendar.SECOND &&
                    calendarField != Calendar.MILLISECOND) {
                throw new IllegalArgumentException();
            }

            CALENDAR_FIELD = calendarField;
            DISPLAY_OFFSET = displayOffset;
        }

        public PaddedCalendarField(int length, int calendarField) {
            this(length, calendarField, 0);
        }

        public String getFormattedPart(J2meCalendar calendar) {
            // DISPLAY_OFFSET is how "MM" shows March, whose 0-based value is 2, as "03".
            return getValuePaddedToLength(calendar.get(CALENDAR_FIELD) + DISPLAY_OFFSET);
        }
    }

    /**
     * Writes the calendar time zone's offset from GMT; RFC_822 is set for the 'Z' letter and clear
     * for 'z'.
     */
    private static final class TimeZone extends NonLiteral {
        private final boolean RFC_822;

        public TimeZone(int length, boolean isRfc822) {
            super(length);
            RFC_822 = isRfc822;
        }

        public String getFormattedPart(J2meCalendar calendar) {
            int offsetMsec;
            J2meTimeZone timeZoneIfAny = calendar.getTimeZone();
            if (timeZoneIfAny != null) {
                // The offset is asked for the calendar's own date and its milliseconds since local
                // midnight. A zone whose offset depends on the date can then answer for this
                // moment.
                offsetMsec = timeZoneIfAny.getOffset(
                        1, // AD era
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.DAY_OF_WEEK),
                        (calendar.get(Calendar.MILLISECOND) +
                        calendar.get(Calendar.SECOND) * 1000 +
                        calendar.get(Calendar.MINUTE) * 1000 * 60 +
                        calendar.get(Calendar.HOUR_OF_DAY) * 1000 * 60 * 60));
            } else {
                // With no time zone on the calendar, the output is formatted as a zero offset.
                offsetMsec = 0;
            }

            // Integer division truncates toward zero, so any seconds part of the offset is
            // dropped.
            int offsetInMinutes = offsetMsec / (1000 * 60);

            if (RFC_822) {
                return TimeZoneFormatUtils.offsetInMinutesToString(offsetInMinutes, "");
            } else {
                String str = "";
                // "z" gives only the offset with a ":" separator; "zz" or longer adds a "GMT"
                // prefix in front of it.
                if (getLength() > 1) {
                    str += "GMT";
                }
                return str + TimeZoneFormatUtils.offsetInMinutesToString(offsetInMinutes, ":");
            }
        }
    }

    private static final class Year extends NonLiteral {
        public Year(int length) {
            super(length);
        }

        public String getFormattedPart(J2meCalendar calendar) {
            final String ret;

            int length = getLength();
            int year = calendar.get(Calendar.YEAR);

            // "y" and "yy" both give the last two digits, for example 2024 gives "24". "yyy" gives
            // 3 digits ("024"), and four or more letters pad the full year ("yyyyy" gives
            // "02024").
            if (length <= 2) {
                ret = getValuePaddedTo(year % 100, 2);
            } else if (length <= 3) {
                ret = getValuePaddedTo(year % 1000, 3);
            } else {
                ret = getValuePaddedToLength(year);
            }

            return ret;
        }
    }

    /**
     * All parsing runs in the constructor as a single left-to-right pass over the pattern. The
     * fields below are the cursor state that the helper methods share during that pass.
     */
    private static final class FormatParser {
        private static final char ESCAPE_CHAR = '\'';
        private static final String ESCAPE_CHAR_STRING = "'";

        /**
         * Kinds of run: none in progress, a run of one repeated letter, other text, or consecutive
         * quote characters.
         */
        private static final int TOKEN_TYPE__NONE = 0;
        private static final int TOKEN_TYPE__FMT_CHAR_SEQ = 1;
        private static final int TOKEN_TYPE__LITERAL_SEQ = 2;
        private static final int TOKEN_TYPE__ESCAPE_CHAR_SEQ = 3;

        private final String FORMAT_STRING;
        private final WlArrayList FORMAT_PARTS;
        private final WlArrayList WARNING_STRING_LIST;

        private int tokenType;
        private int parsePosition;
        private int tokenStartPos;
        /**
         * Toggled by an odd-length run of quotes. While it is set, letters count as literal text.
         */
        private boolean isInQuotedLiteral;

        public FormatParser(String formatString) {
            if (formatString == null) {
                throw new IllegalArgumentException();
            }

            FORMAT_STRING = formatString;
            // Every part needs at least one pattern character, so the pattern length is an upper
            // bound on the part count.
            FORMAT_PARTS = new WlArrayList(formatString.length());
            WARNING_STRING_LIST = new WlArrayList(2);

            tokenType = TOKEN_TYPE__NONE;
            parsePosition = 0;
            tokenStartPos = -1;
            isInQuotedLiteral = false;

            // Main parsing loop
            for (parsePosition = 0; parsePosition < formatString.length(); parsePosition++) {
                // Add data to the current token
                if (tokenType != TOKEN_TYPE__NONE) {
                    // This may end the current token without using the current character. The
                    // check below then starts a new token at this same position, so no character
                    // is skipped.
                    tryAddCharToCurrentTokenOrEnd();
                }

                // Create a new token if not currently in one (e.g., in the first iteration, or after
                //  a token has just ended)
                if (tokenType == TOKEN_TYPE__NONE) {
                    createNewToken();
                }
            }

            // Finish any final token
            if (tokenType != TOKEN_TYPE__NONE) {
                // The loop only ends tokens when it sees a character that differs, so the last run
                // is flushed here with parsePosition equal to the pattern length.
                endCurrentToken();
            }

            // Report any unterminated literal
            if (isInQuotedLiteral) {
                // Parts are still produced when the quote is unterminated; the rest of the pattern
                // is treated as literal text.
                WARNING_STRING_LIST.add("Unterminated literal starting at position " + (tokenStartPos + 1) + "."); // Report a 1-relative error position
            }
        }

        public FormatPart[] getFormatParts() {
            return (FormatPart[])FORMAT_PARTS.toArray(new FormatPart[FORMAT_PARTS.getSize()]);
        }

        public String[] getWarningStrings() {
            return (String[])WARNING_STRING_LIST.toArray(new String[WARNING_STRING_LIST.getSize()]);
        }

        private void tryAddCharToCurrentTokenOrEnd() {
            char currentChar = getCurrentChar();

            switch (tokenType) {
                case TOKEN_TYPE__FMT_CHAR_SEQ:
                    // A letter run continues only while the same letter repeats; "yyyyMM" splits
                    // into a "yyyy" part and an "MM" part.
                    if (currentChar != getTokenStartChar()) {
                        // End the current token, but do not add this character to it since it will be used to start a
                        //  new token
                        endCurrentToken();
                    }
                    break;
                case TOKEN_TYPE__LITERAL_SEQ:
                    // Outside quotes, a letter ends plain text. Inside quotes, only a quote
                    // character ends it, so "'at'" keeps "at" as literal text.
                    if (currentChar == ESCAPE_CHAR || (!isInQuotedLiteral && getIsFmtChar(currentChar))) {
                        endCurrentToken();
                    }
                    break;
                case TOKEN_TYPE__ESCAPE_CHAR_SEQ:
                    if (currentChar != ESCAPE_CHAR) {
                        // End the current token, but do not add this character to it since it will be used to start a
                        //  new token (either a LITERAL or FMT_CHAR)
                        endCurrentToken();
                    }
                    break;
                default:
                    // Do nothing
            }
        }

        private void endCurrentToken() {
            // parsePosition is one past the token's last character, so this is its character
            // count.
            int tokenLength = parsePosition - tokenStartPos;

            switch (tokenType) {
                case TOKEN_TYPE__ESCAPE_CHAR_SEQ:
                    // Each pair of quotes produces one literal quote, and an odd leftover quote
                    // opens or closes quoted text. For example, "''" gives one "'" and "'''" gives
                    // one "'" and toggles quoting.
                    addLiteralParts(ESCAPE_CHAR_STRING, tokenLength / 2);

                    if (tokenLength % 2 == 1) {
                        isInQuotedLiteral = !isInQuotedLiteral;
                    }
                    break;
                case TOKEN_TYPE__FMT_CHAR_SEQ:
                    addFmtPart(getTokenStartChar(), tokenLength);
                    break;
                default:
                    // Plain or quoted text becomes one literal holding the whole run.
                    addLiteralParts(FORMAT_STRING.substring(tokenStartPos, parsePosition), 1);
            }

            tokenType = TOKEN_TYPE__NONE;
        }

        private void createNewToken() {
            tokenStartPos = parsePosition;
            int newTokenType = getTokenTypeFromFirstChar();

            // A quote always starts a quote run, even inside quoted text, because that run is what
            // can close the quote.
            if (newTokenType == TOKEN_TYPE__ESCAPE_CHAR_SEQ) {
                tokenType = TOKEN_TYPE__ESCAPE_CHAR_SEQ;
            } else if (isInQuotedLiteral) {
                // Literals in quotes are considered *all* literals, and so aren't fmt chars
                tokenType = TOKEN_TYPE__LITERAL_SEQ;
            } else {
                tokenType = newTokenType;
            }
        }

        private char getCurrentChar() {
            return FORMAT_STRING.charAt(parsePosition);
        }

        private int getTokenTypeFromFirstChar() {
            char nextChar = getCurrentChar();

            final int ret;
            if (nextChar == ESCAPE_CHAR) {
                ret = TOKEN_TYPE__ESCAPE_CHAR_SEQ;
            } else if(getIsFmtChar(nextChar)) {
                ret = TOKEN_TYPE__FMT_CHAR_SEQ;
            } else {
                ret = TOKEN_TYPE__LITERAL_SEQ;
            }

            return ret;
        }

        /**
         * Only ASCII letters are pattern letters; digits, punctuation and spaces are literal text
         * even without quotes.
         */
        private boolean getIsFmtChar(char c) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        }

        private char getTokenStartChar() {
            return FORMAT_STRING.charAt(tokenStartPos);
        }

        private void addLiteralParts(String literal, int count) {
            for (int i = 0; i < count; i++) {
                FORMAT_PARTS.add(new Literal(literal));
            }
        }

        private void addFmtPart(char fmtChar, int count) {
            FormatPart part;

            switch (fmtChar) {
                case 'y':
                    part = new Year(count);
                    break;
                case 'M':
                    // "M" and "MM" give a number, with 1 added to the 0-based month. "MMM" gives a
                    // short name and "MMMM" or longer gives the full name.
                    if (count <= 2) {
                        part = new PaddedCalendarField(count, Calendar.MONTH, 1);
                    } else {
                        part = new Enumerated(count, Calendar.MONTH, 3, MONTH_NAMES_LONG, MONTH_NAMES_SHORT, 0);
                    }
                    break;
                case 'd':
                    part = new PaddedCalendarField(count, Calendar.DAY_OF_MONTH);
                    break;
                case 'E':
                    part = new Enumerated(count, Calendar.DAY_OF_WEEK, 3, DAY_NAMES_LONG, DAY_NAMES_SHORT, 1);
                    break;
                case 'H':
                    part = new PaddedCalendarField(count, Calendar.HOUR_OF_DAY);
                    break;
                case 'h':
                    part = new PaddedCalendarField(count, Calendar.HOUR);
                    break;
                case 'a':
                    // Threshold 1: "a" gives "a" or "p", while "aa" or longer gives "AM" or "PM".
                    part = new Enumerated(count, Calendar.AM_PM, 1, AM_PM_NAMES_LONG, AM_PM_NAMES_SHORT, 0);
                    break;
                case 'm':
                    part = new PaddedCalendarField(count, Calendar.MINUTE);
                    break;
                case 's':
                    part = new PaddedCalendarField(count, Calendar.SECOND);
                    break;
                case 'S':
                    part = new PaddedCalendarField(count, Calendar.MILLISECOND);
                    break;
                case 'z':
                case 'Z':
                    part = new TimeZone(count, fmtChar == 'Z');
                    break;
                // An unsupported letter run adds a warning and produces no part, so it disappears
                // from the formatted output.
                default:
                    part = null;
                    WARNING_STRING_LIST.add("Unsupported format character \"" + fmtChar + "\".");
            }

            if (part != null) {
                FORMAT_PARTS.add(part);
            }
        }
    }
}
