package com.raltelin.up.ua.android.platform;

import java.lang.reflect.Field;

/**
 * Wrapper interface for mobile-app specific platform resources.
 */
public interface RWrapper {

	/**
	 * Gets the array of drawable resource fields for the mobile app.
	 */
	public Field[] getDrawableResourceFields();
	
	/**
	 * Gets the id of the app name resource for the mobile app.
	 */
	public int getAppNameId();
}
