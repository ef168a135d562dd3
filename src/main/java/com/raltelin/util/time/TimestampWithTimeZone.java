/*
 * Pairs a millisecond time with a minute offset and round-trips them as text: toString appends the
 * offset in sign-hours-minutes form without a separator to the decimal time, and fromString splits
 * at the last sign character and parses each part back through TimeZoneFormatUtils.
 */
package com.raltelin.util.time;

/**
 * A time in milliseconds together with a time zone offset in minutes.
 */
public final class TimestampWithTimeZone {

	// ----------------------------------------------------------------------------
	// Fields:
	// ----------------------------------------------------------------------------

	private final long timeInMsec;
	private final int timeZoneOffsetInMinutes;

	// ----------------------------------------------------------------------------
	// Constructors:
	// ----------------------------------------------------------------------------

	public TimestampWithTimeZone(final long timeInMsec,
			final int timeZoneOffsetInMinutes) {
		this.timeInMsec = timeInMsec;
		this.timeZoneOffsetInMinutes = timeZoneOffsetInMinutes;
	}

	// ----------------------------------------------------------------------------
	// Methods:
	// ----------------------------------------------------------------------------

	public long getTimeInMsec() {
		return this.timeInMsec;
	}

	public int getTimeZoneOffsetInMinutes() {
		return this.timeZoneOffsetInMinutes;
	}

	@Override
	public String toString() {
		// For example, time 1000 with offset -90 becomes "1000-0130": sign "-", 90 / 60 = 1 padded
		// to "01", and 90 % 60 = 30.
		return new StringBuffer(Long.toString(this.timeInMsec)).append(TimeZoneFormatUtils.offsetInMinutesToString(this.timeZoneOffsetInMinutes, "")).toString();
	}

	/**
	 * Convert the string that may have come from {@link #toString()} back into
	 * a regular object.
	 */
	public static TimestampWithTimeZone fromString(
			final String timeWithTimeZoneStr) throws Exception {
		if (timeWithTimeZoneStr == null) {
			throw new IllegalArgumentException();
		}

		final int plusSignPosIfAny = timeWithTimeZoneStr.lastIndexOf('+');
		final int minusSignPosIfAny = timeWithTimeZoneStr.lastIndexOf('-');
		// Position of the last sign, or -1 if there is none.
		final int lastSignPos = plusSignPosIfAny > minusSignPosIfAny ? plusSignPosIfAny
				: minusSignPosIfAny;

		TimestampWithTimeZone timestampWithTimeZone;
		// A sign at position 0 belongs to a negative time with no offset, so that string is parsed
		// whole with offset 0; "-500" gives time -500 and offset 0, while "-500+0100" splits at
		// index 4 into -500 and 60 minutes.
		if (lastSignPos != -1 && lastSignPos != 0) {
			final String timeInMsecPart = timeWithTimeZoneStr.substring(0, lastSignPos);
			final String timeZonePart = timeWithTimeZoneStr.substring(lastSignPos);

			final long timeInMsec = Long.parseLong(timeInMsecPart);
			// Fewer than four digits after the sign make the two-digit substrings run past the end
			// and throw, while characters after the fourth digit are ignored.
			final int offsetInMinutes = TimeZoneFormatUtils.parseTimeZoneToOffsetInMinutes(timeZonePart, 0, "");

			timestampWithTimeZone = new TimestampWithTimeZone(timeInMsec, offsetInMinutes);
		} else {
			timestampWithTimeZone = new TimestampWithTimeZone(Long.parseLong(timeWithTimeZoneStr), 0);
		}

		return timestampWithTimeZone;
	}

}
