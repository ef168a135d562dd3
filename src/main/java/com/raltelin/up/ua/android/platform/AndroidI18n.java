/*
 * Turns an epoch-millisecond timestamp into text in the medium style of the default locale, where
 * code 0 gives date only and code 1 gives date and time.
 */
package com.raltelin.up.ua.android.platform;

import com.raltelin.up.ua.common.platform.UaPlatformI18n;

import java.text.DateFormat;
import java.util.Date;

/**
 * The Android implementation of the platform internationalization interface.
 */
public final class AndroidI18n implements UaPlatformI18n {

    /**
     * No-argument constructor.
     */
    public AndroidI18n() {
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.UaPlatformI18n#formatDate(long, int)
     */
    public String formatDate(final long millisecondsSinceTheEpoch, final int dateFormat) {
        final String dateAsString;
        // Any other code throws, for example 2 gives "Unrecognized date format (2).". A new
        // DateFormat is built per call, so the current default locale and time zone apply each
        // time.
        switch (dateFormat){
            case 0:
                // Date only.
                dateAsString = DateFormat.getDateInstance(DateFormat.MEDIUM
                        ).format(new Date(millisecondsSinceTheEpoch));
                break;
            case 1:
                // Date and time.
                dateAsString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                        DateFormat.MEDIUM).format(new Date(millisecondsSinceTheEpoch));
                break;
            default:
                throw new IllegalArgumentException("Unrecognized date format ("
                        + dateFormat + ").");
        }

        return dateAsString;
    }
}
