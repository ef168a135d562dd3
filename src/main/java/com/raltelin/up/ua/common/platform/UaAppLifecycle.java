package com.raltelin.up.ua.common.platform;

public interface UaAppLifecycle {
	/**
	 * Add a listener that will be notified when the app lifecycle changes. Note that there is no
	 * support for removing listeners.
	 * 
	 * @param listener the listener to add
	 */
	public void addListener(Listener listener);
	
	/**
	 * Returns whether the UA app is in the background.
	 * 
	 * @return whether the UA app is in the background
	 */
	public boolean getIsInBackground();

	/**
	 * No state is passed with the call, so read getIsInBackground to learn the new state.
	 */
	public static interface Listener {
		public void handleStateChanged();
	}
}
