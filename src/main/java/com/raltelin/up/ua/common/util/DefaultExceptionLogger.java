/*
 * Formats a throwable as its toString text followed by a fixed note that no stack trace is
 * included.
 */
package com.raltelin.up.ua.common.util;

public final class DefaultExceptionLogger implements ExceptionLogger {
    public String getExceptionMessage(Throwable throwable) {
        return new StringBuffer(throwable.toString()) //
                .append("\n  Strack trace not available.") //
                .toString();
    }
}
