package com.raltelin.up.ua.common.outgoing;

import com.raltelin.up.ua.common.util.LwElement;

/**
 * Supplies a message to send to the server and is told whether sending it succeeded.
 */
public interface MessageProvider {

	/**
	 * @return the message element; the connection builds it only when it is about to send.
	 */
	LwElement createMessage();

	/**
	 * @return a short description of the message, for logs.
	 */
	String getTypeString();

	void sendingSucceeded();

	void sendingFailed(String errorMessage);
}
