/*
 * Supplies the app name, contact emails and signup URL as strings.
 */
package com.raltelin.up.ua.common.platform;

public interface UaBranding {
	public String getAppName();
	public String getSupportEmail();
	public String getSalesEmail();
	public String getSignupUrl();
}
