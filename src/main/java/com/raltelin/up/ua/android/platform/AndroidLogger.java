package com.raltelin.up.ua.android.platform;

import android.util.Log;

import com.raltelin.up.ua.common.util.UaLogger;

/**
 * Logger for debug messages when compiling for android.
 * This emulates the functionality provided by the j2me/ios Logger Classes.
 */
public final class AndroidLogger implements UaLogger {

    /**
     * The tag with which to prepend messages when logging.
     */
    private final String tag;

    /**
     * @param tag The tag to prepend to a logged message, indicating the source class.
     */
    public AndroidLogger(final String tag) {
        // The tag is not checked, and it is passed unchanged to every android.util.Log call.
        this.tag = tag;
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.util.UaLogger#log(java.lang.String, int)
     */
    public void log(final String message, final int severity) {
        log(message, null, severity);
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.util.UaLogger#log(java.lang.String, java.lang.Throwable, int)
     */
    public void log(final String message, final Throwable throwable,
            final int severity) {
        switch(severity) {
            // SEVERE and ERROR both log at error level.
            case UaLogger.SEVERE:
            case UaLogger.ERROR:
                if (throwable != null){
                    Log.e(tag, message, throwable);
                }
                else {
                    Log.e(tag, message);
                }
                break;

            case UaLogger.WARN:
                if (throwable != null){
                    Log.w(tag, message, throwable);
                }
                else {
                    Log.w(tag, message);
                }
                break;

            case UaLogger.INFO:
                // Only info and verbose are gated by isLoggable. By default a tag is loggable at
                // INFO and above, so verbose output normally needs the tag's level raised.
                if (Log.isLoggable(this.tag, Log.INFO)) {
                    if (throwable != null){
                        Log.i(tag, message, throwable);
                    }
                    else {
                        Log.i(tag, message);
                    }
                }
                break;

            case UaLogger.DEBUG:
                if (throwable != null){
                    Log.d(tag, message, throwable);
                }
                else {
                    Log.d(tag, message);
                }
                break;

            case UaLogger.TRACE:
                if (Log.isLoggable(this.tag, Log.VERBOSE)) {
                    if (throwable != null){
                        Log.v(tag, message, throwable);
                    }
                    else {
                        Log.v(tag, message);
                    }
                }
                break;

            // Unrecognised severities, including negative ones, log at verbose level without the
            // isLoggable check that severity 5 has.
            default:
                if (throwable != null){
                    Log.v(tag, message, throwable);
                }
                else {
                    Log.v(tag, message);
                }
                break;
        }
    }
}
