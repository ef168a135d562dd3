package com.raltelin.util.j2me;

/**
 * Defines the logging methods.
 */
public interface J2meLogger
{
    /**
     * Sends a message at debug level.
     */
    void debug(final String message);
    
    /**
     * Sends a message at debug level with a Throwable.
     */
    void debug(final String message, final Throwable th);
    
    /**
     * Sends a message at error level.
     */
    void error(final String message);
    
    /**
     * Sends a message at error level with a Throwable.
     */
    void error(final String message, final Throwable th);
    
    /**
     * Gets whether or not trace is turned on.
     * 
     * @return true If trace is turned on.
     */
    boolean getIsTraceEnabled();
    
    /**
     * Sends a message at info level.
     */
    void info(final String message);
    
    /**
     * Sends a message at info level with a Throwable.
     */
    void info(final String message, final Throwable th);
    
    /**
     * Sends a message at trace level.
     */
    void trace(final String message);
    
    /**
     * Sends a message at warning level.
     */
    void warn(final String message);
    
    /**
     * Sends a message at warn level with a Throwable.
     */
    void warn(final String message, final Throwable th);
}
