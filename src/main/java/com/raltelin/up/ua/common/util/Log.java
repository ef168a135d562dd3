/*
 * Static logging front end. Each level method passes the message to the current UaLogger with a
 * numeric level: 1 error, 2 warn, 3 info, 4 debug, 5 trace. When diagnostic logging is on, the
 * same method also appends a line prefixed with one letter to an in-memory UaRollingLog. Options
 * registered once through setOptions drive the flags: handleOptionsChanged reads
 * enableDiagnosticLogging, copies it into the trace and debug flags, and swaps the rolling log for
 * one of capacity 2048 or 2. createDiagnosticLogContent joins a device-info header with the
 * rolling log's contents, and J2meLoggerImpl routes a library logger interface into these same
 * methods.
 */
package com.raltelin.up.ua.common.util;

import com.raltelin.up.ua.common.log.UaRollingLog;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.util.j2me.J2meLogger;

/**
 * Allows for setting the appropriate reference WlApp platform UaLogger
 * implementations and wraps those instances to allow for various logging
 * levels.
 * 
 */
public final class Log {
    /**
     * Supplies the client and device details that captureDeviceInfo writes, one labelled line
     * each, in a fixed order.
     */
    public interface ControlsForDiagnosticLog {
        String getClientBuildId();

        int getClientRevision();

        String getClientVersion();

        String getDeviceModel();

        String getOsVersion();

        /**
         * @return The current radio level.
         */
        String getRadioLevel();

        String getUniqueId();
    }

    /**
     * The number of characters to maintain for the diagnostic log when diagnostic logging is enabled.
     */
    private static final int DIAGNOSTIC_LOG_SIZE = 2048;

    private static final char LOG_LEVEL_TRACE = 'T';

    private static final char LOG_LEVEL_DEBUG = 'D';

    private static final char LOG_LEVEL_INFO = 'I';

    private static final char LOG_LEVEL_WARN = 'W';

    private static final char LOG_LEVEL_ERROR = 'E';

    /**
     * The minimum number of characters to maintain in the diagnostic log. This is the log size when diagnostic logging is disabled.
     */
    private static final int MIN_DIAGNOSTIC_LOG_SIZE = 2;

    /**
     * One shared, stateless adapter returned by getJ2meLogger; every call on it lands in Log's
     * static methods, so it obeys the same flags.
     */
    private static final J2meLogger j2meLogger = new J2meLoggerImpl();

    /**
     * Set only by setOptions and read only by connectionPropertiesAndOptionsToString, which calls
     * its getters directly, so callers pass non-null properties whenever diagnostic logging can be
     * switched on.
     */
    private static ConnectionProperties connectionProperties;

    /**
     * handleOptionsChanged replaces this object rather than resizing it, so a reference taken
     * earlier from getDiagnosticLog can point to a log that no longer receives entries.
     */
    private static UaRollingLog diagnosticLog = new UaRollingLog(MIN_DIAGNOSTIC_LOG_SIZE);

    private static boolean isDiagnosticLoggingEnabled = false;

    private static boolean isTraceLoggingEnabled = false;

    /**
     * Starts true, but once options are set handleOptionsChanged overwrites it with the diagnostic
     * flag.
     */
    private static boolean isDebugLoggingEnabled = true;

    private static Options options;

    /**
     * Starts as a DefaultLogger, and setLogger refuses null.
     */
    private static UaLogger logger = new DefaultLogger();

    private static ExceptionLogger exceptionLogger = new DefaultExceptionLogger();

    public static J2meLogger getJ2meLogger() {
        return j2meLogger;
    }

    public static boolean getIsDebugEnabled() {
        return isDebugLoggingEnabled;
    }

    public static void setIsDebugEnabled(final boolean isDebugEnabled) {
        isDebugLoggingEnabled = isDebugEnabled;
    }

    public static boolean getIsTraceEnabled() {
        return isTraceLoggingEnabled;
    }

    public static UaRollingLog getDiagnosticLog() {
        return diagnosticLog;
    }

    /**
     * Empties the diagnostic log
     */
    public static void clearDiagnosticLog() {
        if (diagnosticLog != null) {
            diagnosticLog.clear();
        }
    }

    public static void setOptions(final Options theOptions, final ConnectionProperties theConProps) {
        // Only one non-null Options may be registered; a second call throws, so the listener below
        // is never added twice.
        if (theOptions == null || options != null) {
            throw new IllegalArgumentException();
        }
        options = theOptions;
        connectionProperties = theConProps;
        // The listener re-runs handleOptionsChanged on each options change.
        final Options.Listener optionsListener = new OptionsListener();
        options.addListener(optionsListener);
        // Applies the current option values right away instead of waiting for a change event.
        handleOptionsChanged();
    }

    public static void setLogger(final UaLogger theLogger) {
        if (theLogger == null) {
            throw new IllegalArgumentException();
        }
        logger = theLogger;
    }

    public static void setExceptionLogger(final ExceptionLogger exceptionLogger) {
        if (exceptionLogger == null) {
            throw new IllegalArgumentException();
        }
        Log.exceptionLogger = exceptionLogger;
    }

    /**
     * Trace is the only level gated by a flag here; level 5 indexes "trace" in DefaultLogger's
     * level names.
     */
    public static void trace(final String message) {
        if (isTraceLoggingEnabled) {
            if (logger != null) {
                logger.log(message, 5);
            }
            if (isDiagnosticLoggingEnabled) {
                logDiagnosticMessage(LOG_LEVEL_TRACE, message, null);
            }
        }
    }

    /**
     * Level 4 is debug; the diagnostic copy also carries the throwable's text as formatted by
     * exceptionLogger.
     */
    public static void debug(String message, Throwable t) {
        if (logger != null) {
            logger.log(message, t, 4);
        }
        if (isDiagnosticLoggingEnabled) {
            logDiagnosticMessage(LOG_LEVEL_DEBUG, message, t);
        }
    }

    public static void debug(final String message) {
        if (logger != null) {
            logger.log(message, 4);
        }
        if (isDiagnosticLoggingEnabled) {
            logDiagnosticMessage(LOG_LEVEL_DEBUG, message, null);
        }
    }

    /**
     * Level 2 is warn, which DefaultLogger writes to standard output, while levels 0 and 1 go to
     * its error stream.
     */
    public static void warn(final String message) {
        if (logger != null) {
            logger.log(message, 2);
        }
        if (isDiagnosticLoggingEnabled) {
            logDiagnosticMessage(LOG_LEVEL_WARN, message, null);
        }
    }

    public static void warn(final String message, final Throwable t) {
        if (logger != null) {
            logger.log(message, t, 2);
        }
        if (isDiagnosticLoggingEnabled) {
            logDiagnosticMessage(LOG_LEVEL_WARN, message, t);
        }
    }

    /**
     * Level 1 is error, so DefaultLogger sends it to the appender's error stream.
     */
    public static void error(final String message, final Throwable t) {
        if (logger != null) {
            logger.log(message, t, 1);
        }
        if (isDiagnosticLoggingEnabled) {
            logDiagnosticMessage(LOG_LEVEL_ERROR, message, t);
        }
    }

    public static void error(final String message) {
        if (logger != null) {
            logger.log(message, 1);
        }
        if (isDiagnosticLoggingEnabled) {
            logDiagnosticMessage(LOG_LEVEL_ERROR, message, null);
        }
    }

    /**
     * Level 3 is info.
     */
    public static void info(final String message, final Throwable t) {
        if (logger != null) {
            logger.log(message, t, 3);
        }
        if (isDiagnosticLoggingEnabled) {
            logDiagnosticMessage(LOG_LEVEL_INFO, message, t);
        }
    }

    public static void info(final String message) {
        if (logger != null) {
            logger.log(message, 3);
        }
        if (isDiagnosticLoggingEnabled) {
            logDiagnosticMessage(LOG_LEVEL_INFO, message, null);
        }
    }

    /**
     * Builds seven "Label: value" lines in a fixed order, each ending in a newline; the caller
     * gets the buffer and may keep appending, as createDiagnosticLogContent does.
     */
    public static StringBuffer captureDeviceInfo(final ControlsForDiagnosticLog uaApp) {
        final StringBuffer deviceInfo = new StringBuffer();
        deviceInfo.append("OS Version: ").append(uaApp.getOsVersion()).append('\n') //
                .append("Radio level: ").append(uaApp.getRadioLevel()).append('\n') //
                .append("Client version: ").append(uaApp.getClientVersion()).append('\n') //
                .append("Client revision: ").append(uaApp.getClientRevision()).append('\n') //
                .append("Client build id: ").append(uaApp.getClientBuildId()).append('\n') //
                .append("Unique ID: ").append(uaApp.getUniqueId()).append('\n') //
                .append("Device model: ").append(uaApp.getDeviceModel()).append('\n') //
        ;
        return deviceInfo;
    }

    public static StringBuffer createDiagnosticLogContent(ControlsForDiagnosticLog uaApp) {
        UaRollingLog diagnosticLog = Log.getDiagnosticLog();
        // The header already ends in a newline, so the extra one leaves a blank line before the
        // log contents.
        return captureDeviceInfo(uaApp).append('\n').append(diagnosticLog.contentsToString());
    }

    /**
     * Entry format: level letter, space, message, then two spaces and the exceptionLogger text if
     * there is a throwable. For example, warn("Low memory") stores "W Low memory".
     */
    private static void logDiagnosticMessage(final char logLevel, final String message, final Throwable exceptionIfAny) {
        diagnosticLog.log(new StringBuffer() //
                .append(logLevel).append(' ') //
                .append(message) //
                .append((exceptionIfAny != null) ?//
                        new StringBuffer().append("  ").append(exceptionLogger.getExceptionMessage(exceptionIfAny)).toString()
                        : "") //
                .toString()//
        );
    }

    /**
     * Runs from setOptions and from the listener; it does nothing until options is set.
     */
    private static void handleOptionsChanged() {
        if (options != null) {
            isDiagnosticLoggingEnabled = options.getBooleanOption("enableDiagnosticLogging");
            // Trace and debug follow the diagnostic flag, so enabling diagnostic logging also
            // turns on trace output to the UaLogger.
            isTraceLoggingEnabled = isDiagnosticLoggingEnabled;
            isDebugLoggingEnabled = isDiagnosticLoggingEnabled;
            final int logCapacity;
            if (isDiagnosticLoggingEnabled) {
                logCapacity = DIAGNOSTIC_LOG_SIZE;
            } else {
                logCapacity = MIN_DIAGNOSTIC_LOG_SIZE;
            }
            // The log is rebuilt only when the capacity changes, so a change event with the same
            // setting keeps existing entries, while switching diagnostic logging on or off
            // discards them.
            if (diagnosticLog.getCapacity() != logCapacity) {
                diagnosticLog = new UaRollingLog(logCapacity);
            }
            // Log the current options, if diagnostic logging is enabled
            if (isDiagnosticLoggingEnabled) {
                // Runs after the flags and the new log are in place, so this trace lands in the
                // fresh 2048-capacity log.
                trace(connectionPropertiesAndOptionsToString());
            }
        }
    }

    /**
     * Gets the current (active) values of the Connection Properties and
     * General Options user controlled options.
     */
    private static String connectionPropertiesAndOptionsToString() {
        // Each option value is appended as Options returns it; the protocol line is chosen from
        // the SSL flag.
        return new StringBuffer("Current connection properties and options:") //
                .append('\n').append("  Username: ").append(connectionProperties.getUsername()) //
                .append('\n').append("  Connection:") //
                .append('\n').append("    Server: ").append(connectionProperties.getServerProfileKey()) //
                .append('\n').append("    Server Name: ").append(connectionProperties.getOtherServerName()) //
                .append('\n').append("    Connect via: ").append(options.getNetworkProtocolOption(connectionProperties.getIsUseSsl())) //
                .append('\n').append("  Auto Refresh:") //
                .append('\n').append("    Enable auto refresh: ").append(options.getOption("pollingEnabled")) //
                .append('\n').append("    Refresh Interval (secs): ").append(options.getOption("maxPolling")) //
                .append('\n').append("  Run in background after exit: ").append(options.getOption("stayInRam")) //
                .append('\n').append("  Refresh at startup: ").append(options.getOption("refreshOnStart")) //
                .append('\n').append("  Enable diagnostic logging: ").append(options.getOption("enableDiagnosticLogging")) //
                .append('\n').append("  Number of background results: ").append(options.getOption("maxBackgroundResults")) //
                .append('\n').toString();
    }

    /**
     * Created and registered once, in setOptions.
     */
    private static class OptionsListener implements Options.Listener {
        public void optionsChanged() {
            handleOptionsChanged();
        }
    }

    /**
     * Maps the library's logger methods one to one onto Log's level methods; getIsTraceEnabled
     * reports the current trace flag.
     */
    private static final class J2meLoggerImpl implements J2meLogger {
        public void error(String message) {
            Log.error(message);
        }

        public void error(String message, Throwable throwable) {
            Log.error(message, throwable);
        }

        public void warn(String message) {
            Log.warn(message);
        }

        public void warn(String message, Throwable throwable) {
            Log.warn(message, throwable);
        }

        public void info(String message) {
            Log.info(message);
        }

        public void info(String message, Throwable throwable) {
            Log.info(message, throwable);
        }

        public void debug(String message) {
            Log.debug(message);
        }

        public void debug(String message, Throwable throwable) {
            Log.debug(message, throwable);
        }

        public void trace(String message) {
            Log.trace(message);
        }

        public boolean getIsTraceEnabled() {
            return Log.getIsTraceEnabled();
        }
    }
}
