package com.raltelin.util.time;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Offers utilities for getting information about time zones.
 * <p/>
 * Calendar computations in here are done with a Calendar in GMT.
 */
public final class TimeZoneUtils {

	private static final int MINUTES__DAY = 60 * 24;
	private static final int MINUTES__HALF_DAY = MINUTES__DAY / 2;

	public static final String TZID__PACIFIC = "America/Los_Angeles";
	public static final String TZID__UTC = "UTC";

	/**
	 * Immutable offset in minutes; equals and hashCode use only that value.
	 */
	public static final class TimezoneOffset {

		private final int minutesOffset;

		public TimezoneOffset(final int minutesOffset) {
			this.minutesOffset = minutesOffset;
		}

		public int getOffsetInMinutes() {
			return this.minutesOffset;
		}

		public String toCanonicalXsdTimezoneOffset() {
			final int absMinutesOffset = this.minutesOffset < 0 ? -this.minutesOffset
					: this.minutesOffset;
			// Same output as toIso8601TimezoneOffset(true); zero prints as "+00:00".
			return new StringBuffer(this.minutesOffset < 0 ? "-" : "+").append(pad2(absMinutesOffset / 60)).append(":").append(
					pad2(absMinutesOffset % 60)).toString();
		}

		public String toIso8601TimezoneOffset() {
			return this.toIso8601TimezoneOffset(false);
		}
	
		/**
		 * Formats the offset in ISO-8601 form, optionally with a colon between
		 * hours and minutes as SQL expects.
		 *
		 * @param useSqlFormat
		 *            'true' to separate hours and minutes with a colon.
		 * @return Time zone with or without colon (':') depending on the Boolean
		 *         param that is passed in.
		 */
		public String toIso8601TimezoneOffset(final boolean useSqlFormat) {
			// Example: -480 gives "-0800", or "-08:00" with useSqlFormat.
			final int absMinutesOffset = this.minutesOffset < 0 ? -this.minutesOffset : this.minutesOffset;
			return new StringBuffer(
				 (this.minutesOffset < 0) ? "-" : "+")
					.append(pad2(absMinutesOffset / 60))
					.append(useSqlFormat ? ":" : "")
					.append(pad2(absMinutesOffset % 60)).toString();
		}

		@Override
		public boolean equals(final Object other) {
			boolean result = false;

			if (other instanceof TimezoneOffset) {
				final TimezoneOffset o = (TimezoneOffset) other;
				if (this.minutesOffset == o.minutesOffset) {
					result = true;
				}
			}

			return result;
		}

		@Override
		public int hashCode() {
			return this.getOffsetInMinutes();
		}

		private static String pad2(final int n) {
			return new StringBuffer(Math.abs(n) < 10 ? "0" : "").append(n).toString();
		}
	}

	/**
	 * Get timezone offset encoded in the time of day of a date. Throws
	 * exception if date does not end up on true minute (seconds and
	 * milliseconds not zero).
	 */
	public static TimezoneOffset getTimezoneOffset(final long date) {
		final TimeZone tz = TimeZone.getTimeZone("GMT");
		final Calendar calendar = Calendar.getInstance(tz);
		calendar.setTime(new Date(date));

		final int hrs = calendar.get(Calendar.HOUR_OF_DAY);
		final int mins = calendar.get(Calendar.MINUTE);
		final int secs = calendar.get(Calendar.SECOND);
		final int millis = calendar.get(Calendar.MILLISECOND);
		if (secs != 0 || millis != 0) {
			throw new IllegalArgumentException();
		}

		// The time of day is read as local midnight expressed in GMT. 19:00 GMT (1140 minutes)
		// gives 1440 - 1140 = +300, 05:00 GMT gives -300, and exactly 12:00 gives -720.
		final int minsSinceMidnite = hrs * 60 + mins;
		return new TimezoneOffset(minsSinceMidnite > MINUTES__HALF_DAY ? MINUTES__DAY - minsSinceMidnite : -minsSinceMidnite);
	}

	/**
	 * Get current local timezone offset in minutes, truncated to whole
	 * minutes.
	 */
	public static TimezoneOffset getLocalTimezoneOffset() {
		return getHistoricalLocalTimezoneOffset(System.currentTimeMillis());
	}

	/**
	 * Get local timezone offset for a historical date in minutes, truncated to
	 * whole minutes.
	 */
	public static TimezoneOffset getHistoricalLocalTimezoneOffset(final long date) {
		final TimeZone tz = TimeZone.getTimeZone("GMT");
		final Calendar calendar = Calendar.getInstance(tz);
		calendar.setTime(new Date(date));

		int era = 1;
		int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		final int hours = calendar.get(Calendar.HOUR_OF_DAY);
		final int minutes = calendar.get(Calendar.MINUTE);
		final int seconds = calendar.get(Calendar.SECOND);
		// Milliseconds elapsed in the GMT day. The maximum, 86,399,999, fits in an int.
		final int millis = ((((hours * 60) + minutes) * 60) + seconds) * 1000
				+ calendar.get(Calendar.MILLISECOND);

		// A year below 1 is passed as a positive year of the BC era.
		if (year < 1) {
			era = GregorianCalendar.BC;
			// So year 0 becomes 1 BC and year -1 becomes 2 BC.
			year = 1 - year;
		}

		// Integer division truncates toward zero, so -5,430,000 ms (-90.5 minutes) gives -90.
		final int offsetMinutes = TimeZone.getDefault().getOffset(era, year, month, day, dayOfWeek, millis) / 60000; // Millis per min.
		return new TimezoneOffset(offsetMinutes);
	}

	/**
	 * Get boolean indicating whether local timezone offset is not equal to
	 * timezone offset of a date, even if trivial or due to timezone rule
	 * changes.
	 */
	public static boolean dateIsNotInCurrentLocalTimezone(final long date) {
		// getTimezoneOffset throws for a date that is not on a whole minute, so this method does
		// too.
		return !getTimezoneOffset(date).equals(getLocalTimezoneOffset());
	}

	/**
	 * Get boolean indicating whether local timezone offset is not equal to
	 * historical timezone offset of a date, even if trivial or due to timezone
	 * rule changes.
	 */
	public static boolean dateWasNotInLocalTimezone(final long date) {
		return !getTimezoneOffset(date).equals(getHistoricalLocalTimezoneOffset(date));
	}

	/**
	 * Given a time in ms (which represents UTC), get the UTC time of the
	 * beginning of its local day.
	 */
	public static long getBeginningOfDayLocal(final long utcTime) {
		// Shifts into local time, truncates to midnight in the GMT calendar, then shifts back.
		// With offset -480, 03:00 GMT is 19:00 local on the previous day, so the result is 08:00
		// GMT of that previous day. The offset used is the one in effect at utcTime.
		final int timeZoneOffset = getHistoricalLocalTimezoneOffset(utcTime).getOffsetInMinutes()
			* 60 * 1000;
		final TimeZone tz = TimeZone.getTimeZone("GMT");
		final Calendar calendar = Calendar.getInstance(tz);
		calendar.setTime(new Date(timeZoneOffset + utcTime));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime().getTime() - timeZoneOffset;
	}

	/**
	 * Get time zone with ID = TZID__PACIFIC.
	 *
	 * @return TimeZone that is in PST and PDT.
	 */
	public static TimeZone getTimeZonePst() {
		return TimeZone.getTimeZone(TZID__PACIFIC);
	}

	/**
	 * Get time zone with ID = TZID__UTC.
	 *
	 * @return TimeZone that is in UTC.
	 */
	public static TimeZone getTimeZoneUtc() {
		return TimeZone.getTimeZone(TZID__UTC);
	}

	/**
	 * Get calendar in time zone with ID = TZID__PACIFIC.
	 *
	 * @return Calendar that is in PST and PDT.
	 */
	public static Calendar getPacificCalendar() {
		return Calendar.getInstance(getTimeZonePst());
	}

	/**
	 * Get a time zone that is offset by the input and has no dst.
	 *
	 * @param offsetInMinutes
	 *            offset from gmt in minutes.
	 * @return time zone for this offset.
	 */
	public static TimeZone getTimeZoneForTimeZoneOffset(final int offsetInMinutes) {
		// Builds an ID like "GMT-05:30". TimeZone.getTimeZone returns GMT for an ID it cannot
		// parse, such as one with an hour above 23.
		final StringBuffer tzId = new StringBuffer("GMT").append(TimeZoneFormatUtils.offsetInMinutesToString(offsetInMinutes, ":"));
		return TimeZone.getTimeZone(tzId.toString());
	}

	/**
	 * Get a calendar that is offset by the input and has no dst.
	 *
	 * @param offsetInMinutes
	 *            offset from gmt in minutes.
	 * @return calendar for this offset.
	 */
	public static Calendar getCalendarForTimeZoneOffset(final int offsetInMinutes) {
		return Calendar.getInstance(getTimeZoneForTimeZoneOffset(offsetInMinutes));
	}
}
