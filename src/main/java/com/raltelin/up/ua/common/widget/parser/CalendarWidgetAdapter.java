/*
 * Adapter between a toolkit calendar and string-valued form data. A flag fixed at construction
 * picks one encoding for both directions: the text form of a TimestampWithTimeZone, or a
 * millisecond count written as a decimal number. Unparsable input is logged as a warning and
 * leaves the calendar unchanged.
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.param.DateWidgetCreationParams;
import com.raltelin.util.time.TimestampWithTimeZone;

public final class CalendarWidgetAdapter extends InputWidgetAdapter {

    private final Toolkit.Calendar nativeCalendar;

    private final boolean expectTimestampWithTimezone;

    public CalendarWidgetAdapter(Toolkit.Calendar delegate,
                                 DateWidgetCreationParams context,
                                 FrameWidgetAdapter enclosingFrame,
                                 boolean hasTimezone) {
        super(delegate, context, enclosingFrame);
        this.nativeCalendar = delegate;
        this.expectTimestampWithTimezone = hasTimezone;
    }

    public boolean handleBackGesture() {
        return false;
    }

    public String interpretDefaultValue(String defaultValue) {
        // With no default on an editable field, the current calendar value becomes the default, so
        // a blank date shows what the widget already holds; a non-null default, or a read-only
        // field, keeps the given value.
        return (defaultValue == null) && getIsEditable()
            ? getDataAsString()
            : defaultValue;
    }

    public void setEnablement(boolean isEnabled) {
        this.nativeCalendar.setEnablement(isEnabled);
    }

    protected String getDataAsString() {
        return this.expectTimestampWithTimezone
            ? this.nativeCalendar.getTimestampWithTimezone().toString()
            : Long.toString(this.nativeCalendar.getTimestampWithImplicitTimeZoneIfAny());
    }

    protected void setDataFromString(String dataAsStringIfAny) {
        // Null input is skipped entirely, leaving the calendar as it was.
        if (dataAsStringIfAny != null) {
            if (this.expectTimestampWithTimezone) {
                try {
                    this.nativeCalendar.setTimestampWithTimeZone(TimestampWithTimeZone.fromString(dataAsStringIfAny));
                } catch (Exception e) {
                    Log.warn(new StringBuffer("Unparsable date (TimestampWithTimeZone) value (\"").append(dataAsStringIfAny).append("\").").toString(), e);
                }
            } else {
                // For example "1000" sets the calendar to 1000 ms; "abc" throws
                // NumberFormatException, which is caught and logged.
                try {
                    this.nativeCalendar.setTimeInMillisWithImplicitTimeZoneIfAny(Long.parseLong(dataAsStringIfAny));
                } catch (NumberFormatException e) {
                    Log.warn(new StringBuffer("Unparsable date value (\"").append(dataAsStringIfAny).append("\").").toString(), e);
                }
            }
        }
    }
}
