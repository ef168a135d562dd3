/*
 * Formats epoch-millisecond times as text, in date or time form by constant.
 */
package com.raltelin.up.ua.common.platform;

public interface UaPlatformI18n {
	public static final int DATE_FORMAT_DATE = 0;
	public static final int DATE_FORMAT_TIME = 1;
	public String formatDate(long timeEpochMillis, int dateFormatType);
}
