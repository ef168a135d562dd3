/*
 * Compile-time default settings, mostly held as strings such as "true", "false" or a number, with
 * a few held as int or boolean.
 */
package com.raltelin.up.ua.common.config;

public final class UaDefaultConfig {
	/**
	 * Domains listed here are kept apart from the default cookie handling; the list is fixed at
	 * compile time.
	 */
	public static final String[] DOMAINS_NOT_SUPPORTING_HTTP_ONLY = {"vendor-test.example", "vendor.example"};
	
	public static final String REFRESH_ON_START = "true";
	/**
	 * Held as a string, so it must be parsed before use as a number of minutes.
	 */
	public static final String REFRESH_INTERVAL_MINS = "60";
	public static final String AUTO_REFRESH = "false";
	public static final String RUN_IN_BACKGROUND = "true";

	public static final String ENABLE_LOCATION_TRACKING = "false";
	
	public static final String SERVER_NAME = "service.vendor.example";
	public static final String USERNAME = "";
	public static final String GUEST_USERNAME = "guest@md.vendor.example";
	public static final String PASSWORD = "";
	public static final boolean HAS_LOGOUT_STATE = true;
	public static final String PASSWORD_VALIDATION_CHARS = "";
	public static final String CONNECTION_PROTOCOL = "HTTPS + TCP";
	public static final String DIAGNOSTICS_ON = "false";
	public static final String ENABLE_ANIMATION = "false";
	public static final String USE_MDS = "";
	public static final String SHOW_ADVANCED_OPTIONS = "false";

	/**
	 * Unlike most settings here, this one is an int rather than a string, and it holds a negative
	 * value.
	 */
	public static final int SESSION_TIMEOUT_MINS = -1;

    /** The max number of results to return if invoked in the background. */
	public static final int MAX_BACKGROUND_RESULTS = 0;
}
