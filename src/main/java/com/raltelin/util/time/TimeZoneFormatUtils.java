package com.raltelin.util.time;

/**
 * Methods to deal with strings representing time zones of the form: sign
 * character ('+' or '-'), hour as two digits, an optional token separating
 * hour and minute, and minute as two digits.
 */
public final class TimeZoneFormatUtils {

	// ========================================================================
	// PUBLIC STATIC METHODS
	// ========================================================================

	/**
	 * Method to convert offset in min to string format.
	 */
	public static String offsetInMinutesToString(final int offsetInMinutes,
			final String hourMinutePartSeparator) {
		if (hourMinutePartSeparator == null) {
			throw new IllegalArgumentException();
		}

		// Zero counts as positive and prints as "+00", the separator, then "00".
		final String sign = offsetInMinutes >= 0 ? "+" : "-";

		// Example: -330 with ":" gives "-05:30", and with "" gives "-0530". 6000 minutes gives a
		// three-digit hour, "+100:00".
		final int absOffsetInMinutes = Math.abs(offsetInMinutes);
		final String hourPart = hourOrMinuteToPaddedString(absOffsetInMinutes
				/ 60);
		final String minutePart = hourOrMinuteToPaddedString(absOffsetInMinutes
				% 60);

		return new StringBuffer(sign)
			.append(hourPart)
			.append(hourMinutePartSeparator)
			.append(minutePart).toString();
	}

	/**
	 * Parse a string representing a time zone, starting at a given position in
	 * the string.
	 * @throws Exception
	 *             if string cannot conform to specification.
	 */
	public static int parseTimeZoneToOffsetInMinutes(
			final String timeZoneSpecString, final int parsePosition,
			final String hourMinutePartSeparator) throws Exception {
		if ((timeZoneSpecString == null) || (hourMinutePartSeparator == null)) {
			throw new IllegalArgumentException();
		}

		// An out-of-range position throws StringIndexOutOfBoundsException. As a runtime exception
		// it is still caught by catch (Exception) in callers.
		final char offsetSignChar = timeZoneSpecString.charAt(parsePosition);
		if (offsetSignChar != '+' && offsetSignChar != '-') {
			throw new Exception(new StringBuffer("Cannot parse input (\"").append(timeZoneSpecString).append("\") as a time zone specification, '+' or '-' expected").append(" at ").append(parsePosition).append(".").toString());
		}

		final int offsetSign = offsetSignChar == '+' ? 1 : -1;

		// +- HH [...] MM
		final int hourStart = parsePosition + 1;
		final int hourOffset = parseHourOrMinPartOrThrow(timeZoneSpecString,
				hourStart);
		// The separator is taken to sit right after the two hour digits, so position 0 with ":"
		// puts the minutes at index 4 in "+05:30".
		final int minuteStart = hourStart + 2 + hourMinutePartSeparator.length();
		// Checks that the separator sits just before minuteStart. An empty separator always
		// matches, and a minuteStart past the end throws from substring.
		if (!timeZoneSpecString.substring(0, minuteStart).endsWith(hourMinutePartSeparator)) {
			throw new Exception(new StringBuffer("Cannot parse input (\"").append(timeZoneSpecString).append("\") as a time zone specification, \"").append(hourMinutePartSeparator).append("\" expected at ").append(minuteStart).append(".").toString());
		}
		final int minuteOffset = parseHourOrMinPartOrThrow(timeZoneSpecString,
				minuteStart);

		// Obtain combined minutes and return result.
		return (hourOffset * 60 + minuteOffset) * offsetSign;
	}

	/**
	 * Extract the time zone from the end of a string, assuming an ending spec
	 * of 'Z' or in one of two formats: +-HH:MM, or +-HHMM.
	 * @param s
	 * string to search for tz at end.
	 * @return the time zone offset in minutes.
	 * @throws Exception
	 *             if no time zone could be parsed from the end of the string.
	 */
	public static int getTimeZoneInformationFromEndOfStringIfAny(
			final String s) throws Exception {
		if (s == null) {
			throw new IllegalArgumentException();
		}

		int offsetInMinutes;
		// An empty string throws StringIndexOutOfBoundsException here, outside the try blocks.
		if (s.charAt(s.length() - 1) == 'Z') {
			offsetInMinutes = 0;
		} else {
			// Try to get extended format with ':' separator.
			try {
				// The colon form is tried first, six characters from the end. For "10:00-0800" it
				// finds '0' instead of a sign and fails, and the five-character form then yields
				// -480. Strings too short for either form throw from charAt, and that is caught
				// the same way.
				offsetInMinutes = parseTimeZoneToOffsetInMinutes(s, s.length() - 6, ":");
			} catch (final Exception e) {
				// Try to get non-extended format.
				try {
					offsetInMinutes = parseTimeZoneToOffsetInMinutes(s, s.length() - 5, "");
				} catch (final Exception e1) {
					throw new Exception(new StringBuffer("Time zone information could not be parsed from the end of value (\"").append(s).append("\").").toString());
				}
			}
		}

		return offsetInMinutes;
	}

	// ========================================================================
	// PRIVATE METHODS
	// ========================================================================

	/**
	 * Method to return padded string of an input hour or minute.
	 */
	private static String hourOrMinuteToPaddedString(
			final int nonNegativeHourOrMinute) {
		String hOrMStr = Integer.toString(nonNegativeHourOrMinute);
		if (nonNegativeHourOrMinute < 10) {
			hOrMStr = new StringBuffer("0").append(hOrMStr).toString();
		}
		return hOrMStr;
	}

	/**
	 * Method to parse minute or hour part of a parse position or throw an
	 * exception.
	 */
	private static int parseHourOrMinPartOrThrow(
			final String timeZoneSpecString, final int parsePosition)
			throws Exception {
		final String part = timeZoneSpecString.substring(parsePosition, parsePosition + 2);
		try {
			return Integer.parseInt(part);
		} catch (final NumberFormatException e) {
			throw new Exception(new StringBuffer("Cannot parse input (\"").append(timeZoneSpecString).append("\") as a time zone specification, integer expected at ").append(parsePosition).append(".").toString());
		}
	}

}
