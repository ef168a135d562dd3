/*
 * Time zone with a fixed offset: both getOffset overloads ignore their date arguments and always
 * return the offset given to the constructor.
 */
package com.raltelin.util.j2me;

public final class J2meSimpleNonDstTimeZone implements J2meTimeZone {
    private final int offsetInMinutes;

    public J2meSimpleNonDstTimeZone(int offsetInMinutes) {
        this.offsetInMinutes = offsetInMinutes;
    }

    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        return getOffsetInMillis();
    }

    public int getOffset(long date) {
        return getOffsetInMillis();
    }

    private int getOffsetInMillis() {
        // Converts minutes to milliseconds, for example 90 gives 5400000.
        return offsetInMinutes * 60 * 1000;
    }
}
