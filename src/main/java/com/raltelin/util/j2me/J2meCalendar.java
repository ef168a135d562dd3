/*
 * Holds a point in time as milliseconds together with a table of broken-down date and time fields
 * indexed by the field constants, leaving the conversion between the two to subclasses through
 * computeFields and computeTime. set writes one field, keeps the 12-hour and 24-hour fields
 * consistent, then recomputes time from the fields and the fields from time; setTimeInMillis goes
 * only the time-to-fields way. The time zone is only stored here, and changing it triggers no
 * recomputation. getInstance returns a J2meGregorianCalendar.
 */
package com.raltelin.util.j2me;

import java.util.Date;

public abstract class J2meCalendar
{
    protected final int[] fields;

    protected long time;

    public static final int SUNDAY = 1;

    public static final int MONDAY = 2;

    public static final int TUESDAY = 3;

    public static final int WEDNESDAY = 4;

    public static final int THURSDAY = 5;

    public static final int FRIDAY = 6;

    public static final int SATURDAY = 7;

    public static final int YEAR = 1;

    public static final int MONTH = 2;

    public static final int DATE = 5;

    public static final int DAY_OF_WEEK = 7;

    public static final int HOUR = 10;

    public static final int HOUR_OF_DAY = 11;

    public static final int MINUTE = 12;

    public static final int SECOND = 13;

    public static final int MILLISECOND = 14;

    public static final int AM_PM = 9;

    public static final int AM = 0;

    public static final int PM = 1;

    private J2meTimeZone timeZone;

    protected J2meCalendar(J2meTimeZone timeZone)
    {
        // Sized so that MILLISECOND, the highest constant, is a valid index; slots 0, 3, 4, 6 and
        // 8 belong to no field.
        fields = new int[MILLISECOND + 1];
        time = 0;
        this.timeZone = timeZone;
    }

    protected abstract void computeFields();

    protected abstract void computeTime();

    public final int get(int field)
    {
        // Rejects indices outside the defined constants, including the unused slots, with
        // ArrayIndexOutOfBoundsException.
        if (field < YEAR || field > MILLISECOND || field == 3 || field == 4 || field == 6 || field == 8)
        {
            throw new ArrayIndexOutOfBoundsException();
        }

        return fields[field];
    }

    public final void set(int field, int value)
    {
        if (field < YEAR || field > MILLISECOND)
        {
            throw new ArrayIndexOutOfBoundsException();
        }
        else if (
                field != YEAR &&
                field != MONTH &&
                field != DATE &&
                field != DAY_OF_WEEK &&
                field != AM_PM &&
                field != HOUR &&
                field != HOUR_OF_DAY &&
                field != MINUTE &&
                field != SECOND &&
                field != MILLISECOND
                )
        {
            throw new IllegalArgumentException();
        }

        fields[field] = value;
        // Changing HOUR or AM_PM rebuilds HOUR_OF_DAY: HOUR 12 with PM gives 12 % 12 + 12 = 12,
        // and with AM gives 0.
        if (field == AM_PM || field == HOUR)
        {
            fields[HOUR_OF_DAY] = fields[HOUR] % 12;
            if (fields[AM_PM] == PM)
            {
                fields[HOUR_OF_DAY] += 12;
            }
        }
        if (field == HOUR_OF_DAY)
        {
            // The reverse mapping: HOUR_OF_DAY 0 gives HOUR 12 and AM, and 13 gives HOUR 1 and PM.
            fields[HOUR] = ((fields[HOUR_OF_DAY] + 11) % 12) + 1;
            fields[AM_PM] = fields[HOUR_OF_DAY] / 12;
        }
        // time is derived from the updated fields first, and computeFields then rewrites the
        // fields from that time so they agree with it.
        computeTime();
        computeFields();
    }

    public final Date getTime()
    {
        return new Date(time);
    }

    public final long getTimeInMillis()
    {
        return time;
    }

    public final void setTime(Date date)
    {
        setTimeInMillis(date.getTime());
    }

    public final void setTimeInMillis(long time)
    {
        this.time = time;
        computeFields();
    }

    public final void setTimeZone(J2meTimeZone timeZone)
    {
        this.timeZone = timeZone;
    }

    public final J2meTimeZone getTimeZone()
    {
        return timeZone;
    }

    public String toString()
    {
        // Prints MONTH plus one and the raw DAY_OF_WEEK number, so a MONTH field value of 0
        // appears as 1.
        return "" + get(DAY_OF_WEEK) + " " + get(YEAR) + "-" + (get(MONTH) + 1) + "-" + get(DATE) + 
                " " + get(HOUR_OF_DAY) + ":" + get(MINUTE) + ":" + get(SECOND) + "," + get(MILLISECOND);
    }

    public static J2meCalendar getInstance()
    {
        return new J2meGregorianCalendar(null);
    }

    public static J2meCalendar getInstance(J2meTimeZone timeZone)
    {
        return new J2meGregorianCalendar(timeZone);
    }
}
