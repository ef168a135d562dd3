/*
 * Base for a platform location source; the constructor records the first instance in a static
 * field and throws on any second construction.
 */
package com.raltelin.up.ua.common.platform;

import com.raltelin.util.location.WlLngLat;

public abstract class UaGeoLocationProvider {
	/**
	 * Only the constructor sets this, and nothing clears it, so one construction blocks all later
	 * ones.
	 */
	private static UaGeoLocationProvider instance = null;
	
	/**
	 * Default update interval between location updates. Not currently configurable.
	 */
	public static final int UPDATE_INTERVAL = 5000;

	protected UaGeoLocationProvider() {
		if(instance != null) {
			throw new RuntimeException("Multiple instantiation not allowed.");
		}
		
		instance = this;
	}
	
	public abstract WlLngLat getLngLatIfAny();
	
	public abstract void setLocationTrackingEnablement(boolean isEnabledNotDisabled);
	
}
