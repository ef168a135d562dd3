package com.raltelin.up.ua.android.persistence;

/**
 * Extension of {@link Exception} used by this package to indicate exceptional conditions
 * 
 */
public final class AndroidPersistenceException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances compatible when this class changes.
	 */
	private static final long serialVersionUID = -459031168568670081L;

	public AndroidPersistenceException(String message) {
		super(message);
	}

	public AndroidPersistenceException(String message, Throwable t) {
		super(message, t);
	}

}
