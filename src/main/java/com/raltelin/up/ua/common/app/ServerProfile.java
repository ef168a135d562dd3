/*
 * Holds a fixed table of server profiles, each pairing a profile key with a server name, and
 * answers lookups against that table by key. The table is built once in the static initializer and
 * shared by every caller. getServerProfile and getServerProfileIndex scan it in order and stop at
 * the first matching key, and getServerNameFor builds on getServerProfile. getDefaultDispatcherUrl
 * derives a URL from a profile's server name through AbstractUaConnectionProperties.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.proxy.common.AbstractUaConnectionProperties;

public final class ServerProfile {
	// Canonical keys for some well-known server profiles
	public static final String PROFILE_KEY__FOR_GUESTS = "For guests";
	public static final String PROFILE_KEY__W4BI_COM = "w4bi.com";
	public static final String PROFILE_KEY__SERVER_OTHER = "Other";
	public static final String PROFILE_KEY__SERVICE_WLTST_COM = "service.wltst.com";
	public static final String PROFILE_KEY__SERVICE_RALTELIN_COM = "service.raltelin.com";
	/**
	 * Array order fixes the indices from getServerProfileIndex and the order of
	 * getServerProfileKeys; getServerProfiles hands out this same array, so a caller that writes
	 * into it changes every later lookup.
	 */
	private static final ServerProfile[] SERVER_PROFILES;
	
	static {
		// The closing custom entry has a null server name, so getServerNameFor gives null for it
		// just as for an unknown key.
		SERVER_PROFILES = new ServerProfile[] {
				new ServerProfile(PROFILE_KEY__FOR_GUESTS, "primary.example"),
			
				new ServerProfile(PROFILE_KEY__W4BI_COM, "primary.example"),
				new ServerProfile("p2.w4bi.com", "p2.primary.example"),
				
				new ServerProfile("p3.raltelin.com", "p3.vendor.example"),
				new ServerProfile("p4.raltelin.com", "p4.vendor.example"),
				new ServerProfile("trial.raltelin.com", "trial.vendor.example"),
				new ServerProfile(PROFILE_KEY__SERVICE_RALTELIN_COM, "service.vendor.example"),
				
				// Special entry--custom profile
				new ServerProfile(PROFILE_KEY__SERVER_OTHER, /* serverName=*/null)
			};
	}

	private final String serverProfileKey;
	private final String serverName;
	
	public ServerProfile(String serverProfileKey, String serverName) {
		this.serverProfileKey = serverProfileKey;
		this.serverName = serverName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerProfileKey() {
		return serverProfileKey;
	}

	public String getDefaultDispatcherUrl() {
		return AbstractUaConnectionProperties.getDefaultDispatcherUrlFor(serverName, true);
	}
	
	// Static methods
	
	public static final ServerProfile[] getServerProfiles() {
		return SERVER_PROFILES;
	}
		
	public static ServerProfile getServerProfile(String profileKey) {
		ServerProfile result = null;
		for (int i = 0; i < SERVER_PROFILES.length; ++i) {
			// The stored key is the receiver of equals and all stored keys are non-null, so a null
			// profileKey matches nothing and the method returns null instead of throwing.
			if (SERVER_PROFILES[i].serverProfileKey.equals(profileKey)) {
				result = SERVER_PROFILES[i];
				break;
			}
		}
		return result;
	}
	
	public static int getServerProfileIndex(String profileKey) {
		// Stays -1 when no key matches; for example "Other" gives 7, while
		// PROFILE_KEY__SERVICE_WLTST_COM, which has no table entry, gives -1.
		int result = -1;
		for (int i = 0; i < SERVER_PROFILES.length; ++i) {
			if (SERVER_PROFILES[i].serverProfileKey.equals(profileKey)) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * If profileKey is the name of a profile with non-null server name, returns the server name.
	 * Else, returns null.
	 */
	public static String getServerNameFor(String profileKey) {
		ServerProfile profile = getServerProfile(profileKey);
		return profile != null ? profile.getServerName() : null;
	}
	
	public static String[] getServerProfileKeys() {
		// A new array is filled on each call, so callers may change it without touching the table.
		String[] result = new String[SERVER_PROFILES.length];
		for (int i = 0; i < SERVER_PROFILES.length; ++i) {
			result[i] = SERVER_PROFILES[i].getServerProfileKey();
		}
		return result;
	}
	
	public static boolean isOtherServerProfilekey(String serverProfileKey) {
		// The constant is the receiver, so a null key gives false.
		return PROFILE_KEY__SERVER_OTHER.equals(serverProfileKey); 
	}

	
}
