package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.util.UaDateFormat;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.time.TimestampWithTimeZone;

/**
 * A helper class for applying textual filtering and comparison
 * to date values extracted from their underlying representation,
 * either a millisecs value or a timestamp with timezone.
 */
public abstract class DateValueFilter
        implements TextWidgetAdapter.TextDataFilter {

    /** The style in which the date is to be displayed. */
    private final int dateStyle;

    protected DateValueFilter(final int dateStyle) {
        this.dateStyle = dateStyle;
    }

    public final int getDateStyle() {
        return dateStyle;
    }

    /**
     * Creates an implementation suited to the given value type.
     * @param expectTimestampWithTimezone whether values are timestamps with timezone rather than millisecs
     * @param dateTimeStyle the requested style for the displayed date and time
     * @return a DateValueFilter implementation suited to the given value type.
     */
    public static DateValueFilter create(
            final boolean expectTimestampWithTimezone,
            final int dateTimeStyle) {
        // Each instance keeps state from its last filterValue call, which reverseFilterValue
        // depends on.
        return expectTimestampWithTimezone
                ? (DateValueFilter) new ForTimestampWithTimezone(dateTimeStyle)
                : (DateValueFilter) new ForMillisecs(dateTimeStyle);
    }

    /**
     * @param value the value to be reformatted (null is allowed)
     * @return the filtered value (where "filtered" means "formatted in the desired style").
     */
    public abstract String filterValue(String value);

    /**
     * @param valueToCompare the value to compare.
     * @return a J2meComparable representing the value to compare.
     */
    public abstract J2meCollectionUtils.J2meComparable
    getComparable(String valueToCompare);

    /**
     * This ignores its argument. It returns the raw value saved by the last filterValue call, or
     * null if that value was empty or unparseable.
     */
    public abstract String reverseFilterValue(String uaFormattedData);

    public static final class ForMillisecs extends DateValueFilter {

        /** The relevant field if the last given text value parses into a valid date. */
        private long dateIfSet = -1;

        /** Whether dateIfSet holds a valid date from the last given text value. */
        private boolean dateSet = false;
        
        public ForMillisecs(final int dateStyle) {
            super(dateStyle);
        }
        
        public String filterValue(final String dateInMillis) {
            final String internalFormatted;

            if (ObjectUtil.isNullOrEmpty(dateInMillis)) {
                dateIfSet = -1;
                dateSet = false;
                internalFormatted = "";
            } else {
                final long dateAsLong;
                try {
                    dateAsLong = Long.parseLong(dateInMillis);
                } catch (Exception e) {
                    dateIfSet = -1;
                    dateSet = false;
                    // Unparseable text is shown unchanged, but the saved date is cleared, so
                    // reverseFilterValue then returns null.
                    return dateInMillis;
                }
                dateIfSet = dateAsLong;
                dateSet = true;
                internalFormatted
                        = UaDateFormat.formatDateWithTimezone(dateAsLong, getDateStyle());
            }

            return internalFormatted;
        }

        public String reverseFilterValue(String uaFormattedData) {
            return !dateSet ? null : String.valueOf(dateIfSet);
        }

        public J2meCollectionUtils.J2meComparable
        getComparable(final String valueToCompare) {
            // This parses its argument directly, so Long.parseLong throws NumberFormatException
            // for non-numeric text.
            final long dateAsLong = Long.parseLong(valueToCompare);
            return new J2meCollectionUtils.LongComparable(dateAsLong); 
        }
    }

    public static final class ForTimestampWithTimezone extends DateValueFilter {

        /** The relevant field if the last given text value parses into a valid datetimetz. */
        private TimestampWithTimeZone timeStampWithTimeZoneIfSet = null;

        public ForTimestampWithTimezone(final int dateStyle) {
            super(dateStyle);
        }

        public String
        filterValue(final String timeWithTimeZoneStr) {
            final String internalFormatted;

            if (ObjectUtil.isNullOrEmpty(timeWithTimeZoneStr)) {
                timeStampWithTimeZoneIfSet = null;
                internalFormatted = "";
            } else {
                final TimestampWithTimeZone timeStampWithTimeZone;
                try {
                    timeStampWithTimeZone = TimestampWithTimeZone.fromString(timeWithTimeZoneStr);
                } catch (Exception e) {
                    // invalidate the current time
                    timeStampWithTimeZoneIfSet = null;
                    // As with millisecs, bad input is displayed as given, and the saved timestamp
                    // is cleared.
                    return timeWithTimeZoneStr;
                }
                timeStampWithTimeZoneIfSet = timeStampWithTimeZone;
                internalFormatted
                        = UaDateFormat.formatTimestampWithTimezone(
                                timeStampWithTimeZoneIfSet, getDateStyle());
            }

            return internalFormatted;
        }

        public String reverseFilterValue(String uaFormattedData) {
            return timeStampWithTimeZoneIfSet == null
                    ? null : timeStampWithTimeZoneIfSet.toString();
        }

        public J2meCollectionUtils.J2meComparable
        getComparable(final String valueToCompare) {
            // This parses its argument directly, and throws a runtime exception for text
            // that is not a valid timestamp.
            final long dateAsLong;
            try {
                dateAsLong = TimestampWithTimeZone.fromString(valueToCompare).getTimeInMsec();
            } catch (Exception e) {
                throw new IllegalArgumentException(e.toString());
            }
            return new J2meCollectionUtils.LongComparable(dateAsLong); 
        }
    }
}
