package com.raltelin.up.ua.android.platform;

import android.util.Log;

import com.raltelin.up.ua.common.util.ExceptionLogger;

/**
 * Gives the full stack trace of a throwable for the diagnostic log.
 */
public final class AndroidExceptionLogger implements ExceptionLogger {

    public String getExceptionMessage(final Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
