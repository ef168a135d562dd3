package com.raltelin.up.ua.common.util;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.util.j2me.J2meSimpleDateFormat;
import com.raltelin.util.j2me.J2meSimpleNonDstTimeZone;
import com.raltelin.util.time.TimeZoneUtils;
import com.raltelin.util.time.TimestampWithTimeZone;

import java.util.Calendar;
import java.util.Date;

/**
 * Wraps a Calendar in the default time zone and locale; each formatter reads fields from it and
 * left-pads them with zeros.
 */
public final class UaDateFormat {
	private final Calendar calendar;
	
    public static final String FORMAT_STRING_US__DATE =
      "MMM dd, yyyy z";
    public static final String FORMAT_STRING_US__DATE_TIME =
      "MMM dd, yyyy h:mm:ss aa z";
    
    /**
     * Shared by every call; formatTimestampWithTimezone sets the time zone on each use, so callers
     * must not rely on a zone left over from an earlier call.
     */
    private static final J2meSimpleDateFormat FMT_US__DATE = new J2meSimpleDateFormat(FORMAT_STRING_US__DATE);
    private static final J2meSimpleDateFormat FMT_US__DATE_TIME = new J2meSimpleDateFormat(FORMAT_STRING_US__DATE_TIME);
	
	public UaDateFormat(long milliSecondsSinceEpoch){
		this.calendar = Calendar.getInstance();
		this.calendar.setTime(new Date(milliSecondsSinceEpoch));
	}
	
	/**
	 * A null date is rejected with IllegalArgumentException.
	 */
	public UaDateFormat(Date date){
		if(date == null){
			throw new IllegalArgumentException();
		}
		
		this.calendar = Calendar.getInstance();		
		this.calendar.setTime(date);
	}
	
	/**
	 * Format date - time in ISO-like format : YYYY-MM-DD HH:MM[:SS[.mmm]]
	 * @param includeSecs whether to include the seconds
	 * @param includeMs whether to include the milliseconds (only with seconds)
	 * @return  String formated date -time
	 */
	public String formatDateTime(boolean includeSecs, boolean includeMs) {
	  return formatDate()
	       + " "
	       + formatTime(includeSecs, includeMs);
	}
	
	/**
	 * Format date in ISO format : YYYY-MM-DD
	 * @return  String formated date
	 */
	public String formatDate() {
	  return padField(Calendar.YEAR,            4)
	       + "-"
	       + padValue(calendar.get(Calendar.MONTH) + 1, 2)  // months in calendar go from 0-11
	       + "-"
	       + padField(Calendar.DAY_OF_MONTH,    2);
	}
	
	/**
	 * Format time : HH:MM[:SS[.mmm]]
	 * @param includeSecs whether to include the seconds
	 * @param includeMs whether to include the milliseconds (only with seconds)
	 * @return  String formated time
	 */
	public String formatTime(boolean includeSecs, boolean includeMs) {
	  // HOUR_OF_DAY runs 0 to 23, so this is a 24-hour clock; milliseconds only appear after
	  // seconds, e.g. "09:05:07.042".
	  return padField(Calendar.HOUR_OF_DAY,     2)
	       + ":"
	       + padField(Calendar.MINUTE,          2)
	       + (includeSecs?
	             (":"
	            + padField(Calendar.SECOND,      2)
	            + (includeMs?
	                 ("."
	                 + padField(Calendar.MILLISECOND, 3))
	               : ""
	               ))
	          : ""
	          );
	}
	
	/**
	 * Format minutes and seconds : MM:SS
	 * @return  String formated minutes and seconds
	 */
	public String formatMinAndSecs() {
	  return padField(Calendar.MINUTE,          2)
	       + ":"
	       + padField(Calendar.SECOND,          2);
	}
	
	private String padField(int field, int digits) {
	  return padValue(calendar.get(field), digits);
	}
	
	// Left-pads the value with zeroes up to the given number of digits.
	private static String padValue(int value, int digits) {
	  // A value already as long as digits is returned unchanged, and a minus sign counts toward
	  // the length, e.g. -5 with 2 digits gives "-5".
	  String unpadded = value + "";
	  int unpaddedLen = unpadded.length();
	  StringBuffer sb = new StringBuffer();
	  for(int i = 0; i < digits - unpaddedLen; i++) {
	    sb.append('0');
	  }
	  sb.append(unpadded);
	  return sb.toString();
	}
	
    /**
     * Generates a human readable string to indicate the duration between two times (e.g. "a minute", "more than 3 hours")
      * @param fromTime the number of miliseconds since the epoch representing the start time.
      * @param toTime the number of miliseconds since the epoch representing the end time. May be earlier than fromTime.
      * @return a human readable string to indicate the duration of given time
      */
	public static String formatHrDuration(long fromTime, long toTime) {
		
		// The argument order does not matter because only the size of the gap is used.
		long individual = (toTime - fromTime);
		if(individual < 0) {
			individual = -individual;
		}

		//1. Between 0 seconds and 59 seconds: ["NN seconds"]
		long durationInSecs = individual/1000;
		if(durationInSecs < 60) {
			return new StringBuffer().append(durationInSecs).append(" seconds").toString();
		}

		//2. Between 1 minutes and 59 minutes: [a minute]  ['NN minutes']
		long durationInMins = durationInSecs/60;
		if(durationInMins < 60) {
			return (durationInMins == 1)? "a minute": new StringBuffer().append(durationInMins).append(" minutes").toString();
		}

		//3. Between 1 hour and 23 hours: [more than an hour]  ['more than NN hours']
		long durationInHours = durationInMins/60;
		if(durationInHours < 24) {
			return (durationInHours == 1)? "more than an hour": new StringBuffer().append("more than ").append(durationInHours).append(" hours").toString();
		}

		//4. 24 or more hours [more than a day]  ['more than NNN days']
		long durationInDays = durationInHours/24;
		// Days have no upper unit, so large gaps keep growing the day count.
		return (durationInDays == 1)? "more than a day": new StringBuffer().append("more than ").append(durationInDays).append(" days").toString();
	}

	/**
	 * Formats date with the platform's date format 1.
	 * @param millisecondsSinceTheEpoch -  date, in milliseconds since the epoch
	 * @param dateFormatStr  - ignored
	 * @return date string formated by the platform
	 */
	public static String formatDateWithTimezone(final long millisecondsSinceTheEpoch, String dateFormatStr) {
		// The pattern string is never used; format constant 1 is always passed on.
		return formatDateWithTimezone(millisecondsSinceTheEpoch, 1);
	}


	/**
	 * Formats date with the platform's i18n utilities. For date format 0, if the date was not in the local timezone,
	 * the time is shown as in its own timezone and its offset is appended (e.g. +05:00)
	 * @param millisecondsSinceTheEpoch -  date, in milliseconds since the epoch
	 * @param dateFormat - date format constant
	 * @return date string formated by the platform
	 */
	public static String formatDateWithTimezone(final long millisecondsSinceTheEpoch, final int dateFormat) {
		String tzString = "";
		long tzAjust = 0l;
		// Only format 0 gets the offset suffix and the shift; other formats show local time.
		if (dateFormat == 0) {
			//check if timezone has to be included
			if (TimeZoneUtils.dateWasNotInLocalTimezone(millisecondsSinceTheEpoch)) {
				// The shift moves the instant by the local offset minus the date's own offset,
				// e.g. local +60 and own +300 minutes give (60 - 300) * 60000 = -14,400,000 ms, so
				// four hours are added before local formatting.
				final TimeZoneUtils.TimezoneOffset offset = TimeZoneUtils.getTimezoneOffset(millisecondsSinceTheEpoch);
				tzString = new StringBuffer(" ").append(offset.toIso8601TimezoneOffset()).toString();
				//shift the date so that local formatting shows the wall-clock time of its own timezone
				tzAjust = (TimeZoneUtils.getHistoricalLocalTimezoneOffset(millisecondsSinceTheEpoch).getOffsetInMinutes() - offset.getOffsetInMinutes())*60*1000;
			}
		}

		return new StringBuffer(String.valueOf(Platform.getInstance().getI18nUtils().formatDate(millisecondsSinceTheEpoch - tzAjust, dateFormat))).append(tzString).toString();
	}



	/**
	 * Formats date into string representation with a fixed format: MMM dd, yyyy z for date format 0,
	 * MMM dd, yyyy h:mm:ss aa z otherwise. The timestamp's own timezone offset is used.
	 * 
	 * @param timestampWithTimeZone -  timestamp plus TZ
	 * @param dateFormat - date format 
	 * @return formatted date string
	 */
	public static String formatTimestampWithTimezone( final TimestampWithTimeZone timestampWithTimeZone, final int dateFormat) {
		// Format 0 gives date only and any other value adds the time; the zone is a fixed offset
		// from the timestamp, with no daylight saving.
		final J2meSimpleDateFormat dfmt = (dateFormat == 0)? FMT_US__DATE : FMT_US__DATE_TIME;
		dfmt.setTimeZone(new J2meSimpleNonDstTimeZone(timestampWithTimeZone.getTimeZoneOffsetInMinutes()));		
		return dfmt.format(new Date(timestampWithTimeZone.getTimeInMsec()));
	}

}
