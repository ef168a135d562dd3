/*
 * Fixed branding values: an application name, sales and support email addresses and an account
 * signup URL, each returned as a constant.
 */
package com.raltelin.up.ua.common.platform;

public final class DefaultUaBranding implements UaBranding {
	
	public String getAppName() {
		return "ExampleApp";
	}

	public String getSalesEmail() {
		return "sales@vendor.example";
	}

	public String getSupportEmail() {
		return "devel-support@vendor.example";
	}

	public String getSignupUrl() {
		return "https://account.service.vendor.example/create-account";
	}
}
