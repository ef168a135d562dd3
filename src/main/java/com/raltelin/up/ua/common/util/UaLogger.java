package com.raltelin.up.ua.common.util;

public interface UaLogger {
	
	/**
	 * Lower numbers are more severe, from SEVERE at 0 to TRACE at 5.
	 */
	public static final int SEVERE = 0;
	public static final int ERROR = 1;
	public static final int WARN = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;
	public static final int TRACE = 5;
	
	public abstract void log(String msg, int logLevel);
	
	/**
	 * Logs a message with a throwable at the given logging level
	 * @param msg
	 * @param e
	 * @param logLevel
	 */
	public abstract void log(String msg, Throwable e, int logLevel);

}
