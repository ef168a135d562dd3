/*
 * Formats a field value with one of three fixed formats: a date pattern, a decimal pattern or a
 * message template. Callers choose the format with setFormatTypeAndPattern, and format then
 * applies whichever one is set. For date patterns, setTimeZone must be called first, because the
 * zone is taken when the pattern is set.
 */
package com.raltelin.up.ua.common.util;

import com.raltelin.up.uit.api.UiFieldFormatter;
import com.raltelin.util.j2me.J2meDecimalFormat;
import com.raltelin.util.j2me.J2meSimpleDateFormat;
import com.raltelin.util.j2me.J2meTimeZone;
import com.raltelin.util.time.TimestampWithTimeZone;

import java.util.Date;

public final class UaFieldFixedFormatter implements UiFieldFormatter.FixedFormatter {
    private J2meSimpleDateFormat dateFormatIfAny;
    private J2meDecimalFormat    decimalFormatIfAny;
    private UiFieldFormatter.TemplateMessageFormat        templateFormatIfAny;

    private J2meTimeZone timeZone;

    @Override
    public String format(String value) {
        // Don't bother formatting the empty string.
        if ("".equals(value)) return "";

        try {
            if (dateFormatIfAny != null) {
                // Only the instant in milliseconds is used, so the output shows the time in the
                // formatter's zone, not in the value's own offset.
                TimestampWithTimeZone tzTimestamp = TimestampWithTimeZone.fromString(value);
                return dateFormatIfAny.format(new Date(tzTimestamp.getTimeInMsec()));
            }

            if (decimalFormatIfAny != null) {
                double v = Double.parseDouble(value);
                return decimalFormatIfAny.format(v);
            }

            if (templateFormatIfAny != null) {
                return templateFormatIfAny.format(value);
            }

        } catch(IllegalArgumentException e) {
            // Rethrown unchanged, so a NumberFormatException from parseDouble (a subclass) keeps
            // its type, while other failures are wrapped.
            throw e;
        } catch(Exception e) {
            // Report any other failure as an invalid argument.
            throw new IllegalArgumentException(e.getMessage());
        }

        // Reached only when no format type has been set yet, because every accepted type leaves
        // exactly one format non-null.
        throw new IllegalStateException("No valid fixed format specified.");
    }

    @Override
    public void setFormatTypeAndPattern(String formatType, String formatString) {
        if ("simple-date".equals(formatType)) {
            dateFormatIfAny = new J2meSimpleDateFormat(formatString);
            // The zone is read now, so a later setTimeZone call has no effect on this format until
            // the pattern is set again.
            dateFormatIfAny.setTimeZone(timeZone);

            decimalFormatIfAny = null;
            templateFormatIfAny  = null;
        } else if("message".equals(formatType)) {
            dateFormatIfAny     = null;
            decimalFormatIfAny  = null;

            templateFormatIfAny = UiFieldFormatter.TemplateMessageFormat.create(formatString);
        } else if ("decimal".equals(formatType)) {
            dateFormatIfAny = null;
            decimalFormatIfAny  = new J2meDecimalFormat(formatString);

            templateFormatIfAny = null;
        } else {
            // An unknown type leaves the previous format in place.
            throw new IllegalArgumentException("Not a valid format Type");
        }
    }

    @Override
    public void setTimeZone(J2meTimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
