/*
 * Asks the platform to load the given URL string.
 */
package com.raltelin.up.ua.common.platform;

public interface UaBrowser {
	public void loadUrl(String url);
}
