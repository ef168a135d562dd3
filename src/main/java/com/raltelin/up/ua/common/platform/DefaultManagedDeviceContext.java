/*
 * Context for an unmanaged device: always authorized, with data loss protection off so the browser
 * and email adapters are always provided, and with no authorization message, server or
 * credentials.
 */
package com.raltelin.up.ua.common.platform;

public final class DefaultManagedDeviceContext extends AbstractManagedDeviceContext {
	
	public int getAuthorizationState() {
		return AuthorizationState.AUTHORIZED;
	}

	public String getAuthorizationMessage(){
		return null;
	}
	
	public boolean getIsDataLossProtectionEnabled() {
		return false;
	}

	public String getServerAndPortIfAny() {
		return null;
	}

	public String getUserIdIfAny() {
		return null;
	}

	public String getUserPasswordIfAny() {
		return null;
	}
}
