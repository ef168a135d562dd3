/*
 * Converts between a millisecond instant and calendar fields, using Julian leap rules before the
 * October 15, 1582 cutover and Gregorian rules after it. computeFields reads the inherited time,
 * shifts it by the zone offset at that instant, and splits it into year, zero-based month, day,
 * day of week, AM/PM and clock fields. computeTime reverses this from the stored fields and
 * subtracts the zone offset for that local date. Both count whole 4-year Julian periods from year
 * 1 or whole 400-year Gregorian periods from 2001, stepping the base back so remainders stay
 * non-negative.
 */
package com.raltelin.util.j2me;

import java.util.Calendar;

public final class J2meGregorianCalendar extends J2meCalendar {

    /**
     * Cutover in field terms: day 15 of zero-based month 9 (October) of 1582. computeTime compares
     * the fields against these three values, while computeFields compares the instant against
     * FIRST_GREGORIAN_MILLIS.
     */
    private static final long FIRST_GREGORIAN_DATE = 15;

    private static final long FIRST_GREGORIAN_MILLIS = -12219292800000L;

    private static final long FIRST_GREGORIAN_MONTH = 9;

    private static final long FIRST_GREGORIAN_YEAR = 1582;

    /**
     * 146097 days, the length of a full 400-year Gregorian cycle.
     */
    private static final long GREGORIAN_MILLIS_IN_400_YEARS = 12622780800000L;

    /**
     * 1461 days, three common years and one leap year; also used for the 4-year groups inside a
     * Gregorian century.
     */
    private static final long JULIAN_MILLIS_IN_4_YEARS = 126230400000L;
    
    private static final long MILLIS_AT_GREGORIAN_2001 = 978307200000L;
    
    private static final long MILLIS_AT_JULIAN_1 = -62135769600000L;

    private static final long NUM_MILLIS_IN_DAY = 86400000L;
    
    /**
     * 36524 days, a century whose last year is not leap, so only 24 of its 4-year groups hold a
     * leap day; the fourth century of a 400-year cycle is one day longer, which the clamps in
     * computeFields absorb.
     */
    private static final long NUM_MILLIS_IN_NON_LEAP_LEAP_CENTURY = 3155673600000L;
    
    private static final long NUM_MILLIS_IN_NON_LEAP_YEAR = 31536000000L;
    
    private static final long NUM_MILLIS_IN_WEEK = 604800000L;
    
    /**
     * Number of days before the start of each month in a non-leap year.
     */
    private static final int[] DAYS_TO_MONTH_START_NON_LEAP_YEAR = new int[12];

    static {
        // Index 0 keeps Java's default of 0 because January starts the year; computeTime indexes
        // this by zero-based month and adds one day after February in leap years.
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[1] = 31;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[2] = 59;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[3] = 90;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[4] = 120;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[5] = 151;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[6] = 181;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[7] = 212;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[8] = 243;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[9] = 273;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[10] = 304;
        DAYS_TO_MONTH_START_NON_LEAP_YEAR[11] = 334;
    }

    /**
     * Era codes; computeTime passes AD to the time zone offset lookup.
     */
    static final int BC = 0;

    static final int AD = 1;
    
    public J2meGregorianCalendar(final J2meTimeZone timeZone) {
        super(timeZone);
    }
    
    @Override
    protected void computeFields() {
        final J2meTimeZone timeZoneIfAny = getTimeZone();
        // The offset for the UTC instant is added so all later arithmetic works on local
        // wall-clock millis; a null zone leaves the time unshifted.
        final long zoneAdjustedTime = time + (timeZoneIfAny == null ? 0
                : timeZoneIfAny.getOffset(time));
        
        int year;
        final long firstMillisOfYear;
        boolean yearIsLeapYear;
        if (zoneAdjustedTime < FIRST_GREGORIAN_MILLIS) {
            // It's Julian all the way.
            int baseYear;
            long millisAtBaseYearStart;
            
            // From year 1 on, year 1 is the baseline; earlier dates use a base year a whole number
            // of 4-year periods before year 1.
            final int num4YearPeriodsBeforeOne;
            if (zoneAdjustedTime >= MILLIS_AT_JULIAN_1) {
                // Close. Compute fields in terms of math from 1.
                baseYear = 1;
                millisAtBaseYearStart = MILLIS_AT_JULIAN_1;
            } else {
                baseYear = 1;
                // The extra period puts the base start at or before the instant even when the gap
                // is an exact multiple, so the offset below is non-negative and the divisions
                // round down rather than toward zero.
                num4YearPeriodsBeforeOne = (int)((MILLIS_AT_JULIAN_1 - zoneAdjustedTime) / JULIAN_MILLIS_IN_4_YEARS) + 1;
                baseYear -= num4YearPeriodsBeforeOne * 4;
                millisAtBaseYearStart = MILLIS_AT_JULIAN_1 - num4YearPeriodsBeforeOne * JULIAN_MILLIS_IN_4_YEARS;
            }
            final long offsetFromYearOne = zoneAdjustedTime - millisAtBaseYearStart;
            final int numComplete4YearPeriods = (int)(offsetFromYearOne / JULIAN_MILLIS_IN_4_YEARS);
            int numYearsInto4YearPeriod = (int)((offsetFromYearOne % JULIAN_MILLIS_IN_4_YEARS) / NUM_MILLIS_IN_NON_LEAP_YEAR);
            // Years 0 to 2 of a period are common and year 3 holds the leap day; the period's last
            // day, day 1460, divides to 4 and is clamped back into year 3.
            if (numYearsInto4YearPeriod > 3) {
                numYearsInto4YearPeriod = 3;
            }
            year = baseYear + numComplete4YearPeriods * 4
                    + numYearsInto4YearPeriod;
            firstMillisOfYear = millisAtBaseYearStart
                    + (numComplete4YearPeriods * JULIAN_MILLIS_IN_4_YEARS)
                    + numYearsInto4YearPeriod * NUM_MILLIS_IN_NON_LEAP_YEAR;
            // With year 1 as the base, slot 3 falls on years 4, 8 and so on, and earlier bases
            // stay aligned because they move in whole 4-year steps.
            yearIsLeapYear = numYearsInto4YearPeriod == 3;
        } else {
            int baseYear;
            long millisAtBaseYearStart;
            if (zoneAdjustedTime >= MILLIS_AT_GREGORIAN_2001) {
                // Compute relative to 2001.
                baseYear = 2001;
                millisAtBaseYearStart = MILLIS_AT_GREGORIAN_2001;
            } else {
                // Count back from 2001 in whole 400-year periods.
                int num400yearPeriodsBefore2001;
                baseYear = 2001;
                // As in the Julian branch, one extra 400-year period keeps the remainder
                // non-negative; a time in 1900 gives one period and base 1601.
                num400yearPeriodsBefore2001 = (int)((MILLIS_AT_GREGORIAN_2001 - zoneAdjustedTime) / GREGORIAN_MILLIS_IN_400_YEARS) + 1;
                baseYear -= num400yearPeriodsBefore2001 * 400;
                millisAtBaseYearStart = MILLIS_AT_GREGORIAN_2001 - num400yearPeriodsBefore2001 * GREGORIAN_MILLIS_IN_400_YEARS;
            }
            final long offsetFromBaseYear = zoneAdjustedTime - millisAtBaseYearStart;
            final int numComplete400YearPeriods = (int)(offsetFromBaseYear / GREGORIAN_MILLIS_IN_400_YEARS);
            final long numMillisInto400YearPeriod = offsetFromBaseYear % GREGORIAN_MILLIS_IN_400_YEARS;
            int numCenturiesInto400YearPeriod = (int)(numMillisInto400YearPeriod / NUM_MILLIS_IN_NON_LEAP_LEAP_CENTURY);
            // The fourth century of the cycle ends on a year divisible by 400 and so has one more
            // day; that last day divides to 4 and is clamped to 3.
            if (numCenturiesInto400YearPeriod > 3) {
                numCenturiesInto400YearPeriod = 3;
            }
            final long numMillisIntoCentury = numMillisInto400YearPeriod - numCenturiesInto400YearPeriod * NUM_MILLIS_IN_NON_LEAP_LEAP_CENTURY;
            int numComplete4YearPeriodsInCentury = (int)(numMillisIntoCentury / JULIAN_MILLIS_IN_4_YEARS);
            if (numComplete4YearPeriodsInCentury > 24) {
                numComplete4YearPeriodsInCentury = 24;
            }
            int numYearsInto4YearPeriod = (int)((numMillisIntoCentury - numComplete4YearPeriodsInCentury * JULIAN_MILLIS_IN_4_YEARS) / NUM_MILLIS_IN_NON_LEAP_YEAR);
            // The leap year is the last of each group, and its final day divides to 4 after three
            // common years, so it is clamped to 3.
            if (numYearsInto4YearPeriod > 3) {
                numYearsInto4YearPeriod = 3;
            }
            year = baseYear + numComplete400YearPeriods * 400
                    + numCenturiesInto400YearPeriod * 100
                    + numComplete4YearPeriodsInCentury * 4
                    + numYearsInto4YearPeriod;
            firstMillisOfYear = millisAtBaseYearStart
                    + (numComplete400YearPeriods * GREGORIAN_MILLIS_IN_400_YEARS)
                    + numCenturiesInto400YearPeriod * NUM_MILLIS_IN_NON_LEAP_LEAP_CENTURY
                    + numComplete4YearPeriodsInCentury * JULIAN_MILLIS_IN_4_YEARS
                    + numYearsInto4YearPeriod * NUM_MILLIS_IN_NON_LEAP_YEAR;
            yearIsLeapYear = year % 4 == 0
                    && (year % 100 != 0 || year % 400 == 0);
        }
        
        final long millisInYear = zoneAdjustedTime - firstMillisOfYear;
        // Zero-based day of the year, 0 for January 1; never negative because firstMillisOfYear
        // was built at or before the instant.
        final int dayInYear = (int)(millisInYear / NUM_MILLIS_IN_DAY);
        
        int month;
        int dayInMonth;
        
        // January.
        if (dayInYear < 31) {
            month = Calendar.JANUARY;
            dayInMonth = dayInYear;
        } else {
            // February has 29 days in leap years, 28 otherwise.
            final int daysInFeb = yearIsLeapYear ? 29 : 28;
            if (dayInYear < 31 + daysInFeb) {
                month = Calendar.FEBRUARY;
                dayInMonth = dayInYear - 31;
            } else if (dayInYear < 62 + daysInFeb) {
                month = Calendar.MARCH;
                dayInMonth = dayInYear - 31 - daysInFeb;
            } else {
                // From April on, months come in pairs of 61 days: April/May and June/July
                // have 30 + 31 days, August/September and October/November 31 + 30, then December.
                final int daysSinceAprilStart = dayInYear - daysInFeb - 62;
                final int monthPairIndex = daysSinceAprilStart / 61;
                // Length of the first month of the pair.
                final int offsetOfSecondMonthInMonthPair = monthPairIndex <= 1 ? 30 : 31;
                final int dayInMonthPair = daysSinceAprilStart - monthPairIndex * 61;
                final int monthIndexInMonthPair = dayInMonthPair < offsetOfSecondMonthInMonthPair ? 0 : 1;
                // Months are zero-based as in java.util.Calendar. For November 15 of a common
                // year, dayInYear is 318, daysSinceAprilStart is 318 - 28 - 62 = 228, the pair is
                // 3, the day in the pair is 45, which is past the 31-day October, so month is 3 +
                // 6 + 1 = 10 and dayInMonth is 14.
                month = 3 + monthPairIndex * 2 + monthIndexInMonthPair;
                dayInMonth = dayInMonthPair < offsetOfSecondMonthInMonthPair ? dayInMonthPair : dayInMonthPair - offsetOfSecondMonthInMonthPair;
            }
        }           
        
        // The year starts at local midnight, so the remainder modulo one day is the time since
        // midnight.
        final long millisInDay = millisInYear % NUM_MILLIS_IN_DAY;
        final int hour = (int)(millisInDay / (60 * 60 * 1000));
        final long millisInHour = millisInDay % (60 * 60 * 1000);
        final int minute = (int)(millisInHour / (60 * 1000));
        final int millisInMinute = (int)(millisInHour % (60 * 1000));
        final int second = millisInMinute / 1000;
        final int millisInSecond = millisInMinute % 1000;
        // Compute day of week based on Jan 1 2001, which was a Monday.  Sunday is 1.
        final long offsetRelToMondayReference;
        if (zoneAdjustedTime >= MILLIS_AT_GREGORIAN_2001) {
            offsetRelToMondayReference = zoneAdjustedTime - MILLIS_AT_GREGORIAN_2001;
        } else {
            // Backing the Monday reference off by whole weeks, plus one, keeps the offset
            // non-negative so the modulo below never sees a negative day count.
            final long numWeeks = (MILLIS_AT_GREGORIAN_2001 - zoneAdjustedTime) / NUM_MILLIS_IN_WEEK + 1;
            offsetRelToMondayReference = zoneAdjustedTime - (MILLIS_AT_GREGORIAN_2001 - (numWeeks) * NUM_MILLIS_IN_WEEK);
        }
        // Day 0 after the reference Monday gives (1 + 0) % 7 + 1 = 2, Monday; day 6 gives 1,
        // Sunday.
        final int dayOfWeek = (int)((1 + offsetRelToMondayReference / NUM_MILLIS_IN_DAY) % 7) + 1;
        
        fields[Calendar.YEAR] = year;
        fields[Calendar.MONTH] = month;
        fields[Calendar.DATE] = 1 + dayInMonth;
        fields[Calendar.DAY_OF_WEEK] = dayOfWeek;
        fields[Calendar.AM_PM] = hour < 12 ? 0 : 1;
        // Twelve-hour value from 1 to 12: hour 0 gives 12, hour 12 gives 12 and hour 13 gives 1.
        fields[Calendar.HOUR] = ((hour + 11) % 12) + 1;
        fields[Calendar.HOUR_OF_DAY] = hour;
        fields[Calendar.MINUTE] = minute;
        fields[Calendar.SECOND] = second;
        fields[Calendar.MILLISECOND] = millisInSecond;
    }
    
    @Override
    protected void computeTime() {
        final long firstMillisOfYear;
        boolean yearIsLeapYear;
        final int year = fields[Calendar.YEAR];
        final int month = fields[Calendar.MONTH];
        final int date = fields[Calendar.DATE];
        // The cutover test works on the field values with a zero-based month, so October 14, 1582
        // and earlier dates take the Julian branch.
        if (year < FIRST_GREGORIAN_YEAR ||
                (year == FIRST_GREGORIAN_YEAR && month < FIRST_GREGORIAN_MONTH) ||
                (year == FIRST_GREGORIAN_YEAR && month == FIRST_GREGORIAN_MONTH && date < FIRST_GREGORIAN_DATE)) {
            // Use Julian calendar.
            int baseYear;
            long millisAtBaseYearStart;
            if (year >= 1) {
                // From year 1 on, use year 1 as the baseline.
                baseYear = 1;
                millisAtBaseYearStart = MILLIS_AT_JULIAN_1;
            } else {
                baseYear = 1;
                final long yearsBeforeOne = baseYear - year;
                // Steps back one period more than needed so year minus baseYear is non-negative;
                // year 0 gives base -3, putting year 0 in the leap slot of its period, matching
                // computeFields.
                final int num4YearPeriodsBeforeOne = (int)(yearsBeforeOne / 4) + 1;
                baseYear = 1 - num4YearPeriodsBeforeOne * 4;
                millisAtBaseYearStart = MILLIS_AT_JULIAN_1 - num4YearPeriodsBeforeOne * JULIAN_MILLIS_IN_4_YEARS;
            }
            final int offsetFromYearOne = year - baseYear;
            final int numComplete4YearPeriods = offsetFromYearOne / 4;
            final long numYearsInto4YearPeriod = offsetFromYearOne % 4;
            firstMillisOfYear = millisAtBaseYearStart + numComplete4YearPeriods * JULIAN_MILLIS_IN_4_YEARS + numYearsInto4YearPeriod * NUM_MILLIS_IN_NON_LEAP_YEAR;
            yearIsLeapYear = numYearsInto4YearPeriod == 3;            
        } else {
            int baseYear;
            long millisAtBaseYearStart;
            if (year >= 2001) {
                // Compute relative to 2001.
                baseYear = 2001;
                millisAtBaseYearStart = MILLIS_AT_GREGORIAN_2001;
            } else {
                // Count back from 2001 in whole 400-year periods.
                int num400yearPeriodsBefore2001;
                final int yearsBefore2001 = 2001 - year;
                // For 1900, 101 years before 2001 gives one period and base 1601; the offset 299
                // then splits into 2 centuries, 24 groups of four years and 3 single years.
                num400yearPeriodsBefore2001 = (yearsBefore2001 / 400) + 1;
                baseYear = 2001;
                baseYear -= num400yearPeriodsBefore2001 * 400;
                millisAtBaseYearStart = MILLIS_AT_GREGORIAN_2001 - num400yearPeriodsBefore2001 * GREGORIAN_MILLIS_IN_400_YEARS;
            }
            final int offsetFromBaseYear = year - baseYear;
            final int numComplete400YearPeriods = offsetFromBaseYear / 400;
            final int numYearsInto400YearPeriod = offsetFromBaseYear % 400;
            final int numCenturiesInto400YearPeriod = numYearsInto400YearPeriod / 100;
            final int numYearsIntoCentury = numYearsInto400YearPeriod % 100;
            final int numComplete4YearPeriodsInCentury = numYearsIntoCentury / 4;
            final long numYearsInto4YearPeriod = numYearsIntoCentury % 4;
            // Sums the same period lengths that computeFields subtracts, so a year's start maps
            // back to the same value in both directions.
            firstMillisOfYear = numComplete400YearPeriods * GREGORIAN_MILLIS_IN_400_YEARS + 
                                millisAtBaseYearStart + 
                                (numCenturiesInto400YearPeriod * NUM_MILLIS_IN_NON_LEAP_LEAP_CENTURY) + 
                                numComplete4YearPeriodsInCentury * JULIAN_MILLIS_IN_4_YEARS + 
                                numYearsInto4YearPeriod * NUM_MILLIS_IN_NON_LEAP_YEAR;
            yearIsLeapYear = (year % 4) == 0 && ((year % 100) != 0 || (year % 400) == 0);
        }
        
        // month must lie in 0 to 11 because it indexes the table directly; the leap day is only
        // counted for months after February.
        final int daysInPrecedingMonths = DAYS_TO_MONTH_START_NON_LEAP_YEAR[month] + (yearIsLeapYear && month > Calendar.FEBRUARY ? 1 : 0);
        final int daysInYear = daysInPrecedingMonths + date - 1;
        
        final J2meTimeZone timeZoneIfAny = getTimeZone();
        // Milliseconds since local midnight; at most 86399999 when the fields are in range, which
        // fits in an int.
        final int timeOfDay = fields[Calendar.HOUR_OF_DAY] * 60 * 60 * 1000 + 
                        fields[Calendar.MINUTE] * 60 * 1000 + 
                        fields[Calendar.SECOND] * 1000 + 
                        fields[Calendar.MILLISECOND]; 
        // Subtracting the zone offset for the local date turns wall-clock millis back into an
        // instant, the inverse of the addition in computeFields; the offset is looked up from the
        // stored fields with the era fixed to AD.
        time = firstMillisOfYear + 
                (daysInYear * (NUM_MILLIS_IN_DAY)) + 
                timeOfDay -
                (timeZoneIfAny == null ? 0 : timeZoneIfAny.getOffset(AD, fields[Calendar.YEAR], fields[Calendar.MONTH], fields[Calendar.DATE], fields[Calendar.DAY_OF_WEEK], timeOfDay));
    }
    
}
