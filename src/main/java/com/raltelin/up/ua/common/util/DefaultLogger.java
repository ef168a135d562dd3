package com.raltelin.up.ua.common.util;

public class DefaultLogger implements UaLogger {

	/**
	 * Shared by all instances. Until setAppender is called it is null and every message is
	 * dropped.
	 */
	private static UaLogAppender appender = null;
	

	/**
	 * Registers the <code>UaLogAppender</code> implementation that handles
	 * user-agent logging. 
	 * 
	 * @param logAppender	the user-agent log appender
	 */
	public static void setAppender( final UaLogAppender logAppender ) {
		appender = logAppender;
	}
	
	/**
	 * Logs the given <code>message</code> to the <code>UaLogAppender</code>
	 * if one has been registered.
	 * 
	 * @param message	the message to log
	 * @param level		the level at which to log the message
	 */
	public void log( String message, int level ) {

		// SEVERE and ERROR go to the error stream and WARN to TRACE to standard output. Any other level is
		// dropped here, so getLevel is never reached with an index outside the levels array.
		switch ( level ) 	{ 
		case SEVERE:   
    	case ERROR:   
    		if ( appender != null ) {
    			appender.toError( "[" + getLevel( level ) + "] " 
    					+ System.currentTimeMillis() + " - " + message );
    		}
    		break;
    	case WARN:
    	case INFO:
    	case DEBUG:
    	case TRACE:
    		if ( appender != null ) {
    			appender.toOut( "[" + getLevel( level ) + "] " 
    					+ System.currentTimeMillis() + " - " + message );    		
    		}
	    	break;
		default:
			// nop
		}		
	}

	/**
	 * Logs the given <code>message</code> to the <code>UaLogAppender</code>
	 * if one has been registered, and prints the stack trace of <code>t</code>.
	 * 
	 * @param message	the message to log
	 * @param t			the throwable to log
	 * @param level		the level at which to log the message and throwable
	 */
	public void log( String message, Throwable t, int level ) {
		log( message, level );
		// The trace is printed even when no appender is set or the level is dropped; t must not be
		// null.
		t.printStackTrace();
	}
	
	/**
	 * Indexed by numeric level, from 0 for severe to 5 for trace. The order must match the cases
	 * in log.
	 */
	private static final String[] levels = { "severe", 
											 "error",
											 "warn", 
											 "info", 
											 "debug", 
											 "trace" };

	/**
	 * Gets a <code>String</code> representation of the given numeric logging
	 * <code>level</code>.
	 * 
	 * @param level	the numeric logging level
	 * @return 		the <code>String</code> representation of the level
	 */
	private String getLevel( final int level ) {
		return levels[ level ];
	}
	
}
