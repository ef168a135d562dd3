/*
 * Sends one email by subject, recipient and body, reporting success.
 */
package com.raltelin.up.ua.common.platform;

public interface UaEmailClient {
	// returns if successful
	public boolean sendEmail(String subject, String recipient, String body) throws Exception;
}
