/*
 * Describes the device-management state the client must respect: authorization, data loss
 * protection, optional server and credentials, and browser and email access that may be withheld.
 * Listener lets the platform report changes to credentials, policy or authorization.
 */
package com.raltelin.up.ua.common.platform;

public interface ManagedDeviceContext {
	/**
	 * Authorization states are plain ints, the values returned by getAuthorizationState().
	 */
	interface AuthorizationState {
		int UNAUTHORIZED = 0;
		int AUTHORIZED = 1;
		int RETIRED = 2;
	}
	
	int getAuthorizationState();
	
	UaBrowser getBrowserIfPermitted();
	
	String getAuthorizationMessage();
	
	UaEmailClient getEmailClientIfPermitted();

	String getServerAndPortIfAny();
	
	String getUserIdIfAny();
	
	String getUserPasswordIfAny();
	
	boolean getIsDataLossProtectionEnabled();
	
	interface Listener {
		void credentialsChanged();
		void dataLossPolicyChanged();
		void authStateChanged();
	}

}
