package com.raltelin.up.ua.android.platform;

import android.content.Context;

/**
 * General utility methods.
 */
public final class AndroidUaUtils {

	/**
	 * Check whether Google Play Services is available.
	 * 
	 * @param appContext the application context
	 * @return true if Google Play Services is available
	 */
	public static boolean getIsGooglePlayServicesAvailable(Context appContext) {
		// Always returns false, and the context argument is never read.
		boolean isAvailable = false;
		return isAvailable;
	}
}
