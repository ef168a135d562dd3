package com.brivefen.wrap;

import android.os.Build;

/**
 * Version-gated entry points, so BrivefenAdmin is reached only on API level 8 (FROYO) or later.
 */
public class BrivefenAdminIndirect {
	static final String LOG_TAG = "BrivefenDeviceAdmin";
	
	public static boolean isAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	public static boolean isActive() {
		return isAvailable() ? BrivefenAdmin.isActive() : false;
	}
	
	public static boolean isPasswordSufficient() {
		// The provider is queried only when the admin is already active.
		return isActive() ? BrivefenAdmin.isPasswordSufficient() : false;
	}
}
