package com.raltelin.up.ua.common.platform.persistence;

/** 
 * Listener interface that allows subscribers to be called back 
 * when a background operation of the underlying persistence
 * implementation completes.
 */
public interface PersistenceListener
{
	/**
     * Perform some cleanup based on a background persistence operation
     * that just completed.
	 * @param msg
	 * 		Error message if completion was abnormal, 
	 * 		null if normal completion.
	 */
	public void operationCompleted(String msg);
}
