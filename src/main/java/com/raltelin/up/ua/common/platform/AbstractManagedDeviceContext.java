/*
 * Supplies browser and email-client adapters that forward to the platform's Device, but only while
 * data loss protection is off; every other context value is left to subclasses.
 */
package com.raltelin.up.ua.common.platform;

public abstract class AbstractManagedDeviceContext implements ManagedDeviceContext {
	
	public UaEmailClient getEmailClientIfPermitted() {
		// The flag is checked when the adapter is requested, so a client obtained earlier keeps
		// working after protection is turned on.
		return getIsDataLossProtectionEnabled()? null : new UaEmailClient() {
			public boolean sendEmail(String address, String subject, String bodyIfAny) throws Exception {
					Platform.getInstance().getDevice().launchEmailClient(address, subject, bodyIfAny);
					// Reports success whenever launching the device's email client does not throw.
					return true;
			}
		};
	}

	public UaBrowser getBrowserIfPermitted(){
		return getIsDataLossProtectionEnabled()? null : new UaBrowser() {
			public void loadUrl(String url) {
				Platform.getInstance().getDevice().loadUrl(url);
			}
		};
	}
	
	public abstract int getAuthorizationState();
	public abstract String getServerAndPortIfAny();
	public abstract String getUserIdIfAny();
	public abstract String getUserPasswordIfAny();
	public abstract boolean getIsDataLossProtectionEnabled();
	public abstract String getAuthorizationMessage();

}
