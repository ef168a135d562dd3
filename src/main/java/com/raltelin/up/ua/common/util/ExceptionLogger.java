/*
 * Turns a throwable into the text that Log adds to diagnostic log entries.
 */
package com.raltelin.up.ua.common.util;

public interface ExceptionLogger {

    String getExceptionMessage(Throwable throwable);
}
