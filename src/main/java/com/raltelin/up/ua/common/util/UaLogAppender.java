package com.raltelin.up.ua.common.util;

/**
 * Output sink for logging, with separate paths for normal and error text.
 */
public interface UaLogAppender {

	/**
	  * Writes data to "console"
	  * */
	 public abstract void toOut(String text);

	 /**
	 * Writes data to the error "console"
	 * */
	 public abstract void toError(String text);

}
