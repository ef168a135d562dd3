/*
 * Time zone contract: an offset from GMT in milliseconds, given either a calendar date or a time
 * value.
 */
package com.raltelin.util.j2me;

public interface J2meTimeZone {
    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds);
    public int getOffset(long date);
}
