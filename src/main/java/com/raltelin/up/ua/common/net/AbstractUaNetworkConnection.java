package com.raltelin.up.ua.common.net;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.outgoing.MessageProvider;
import com.raltelin.up.ua.common.util.LwElement;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.j2me.J2meLogger;

/**
 * Base of the network connections that {@link UaNetwork} creates: logging, and the notifications
 * a connection passes on to its network through its container.
 */
public abstract class AbstractUaNetworkConnection implements UaNetwork.Connection {

	private final UaNetwork.ConnectionContainer network;

	private final J2meLogger log;

	protected AbstractUaNetworkConnection(UaNetwork.ConnectionContainer network) {
		if (network == null) {
			throw new IllegalArgumentException();
		}
		this.network = network;
		this.log = network.getLog();
	}

	protected final UaNetwork.ConnectionContainer getNetwork() {
		return network;
	}

	protected final long getConnectionSeqNumIfStarted() {
		return network.getConnectionSeqNumIfStarted();
	}

	protected final String getStateName(int stateIndex) {
		return network.getStateName(stateIndex);
	}

	/**
	 * Builds the text sent for a message: the provider's element inside a "dap" element. Without
	 * a provider the result is an empty "dap" element, the keep-alive.
	 */
	protected final String createMessageFromProviderIfPossible(MessageProvider messageProviderIfAny) {
		final LwElement dap = new LwElement(UpsUaXmlNamespace.EL_DAP);
		if (messageProviderIfAny != null) {
			dap.appendChild(messageProviderIfAny.createMessage());
		}
		final StringBuffer content = new StringBuffer(256);
		dap.appendContent(content);
		return content.toString();
	}

	/**
	 * Tells the network that message content was sent (isSend) or received.
	 */
	protected final void recordActivity(boolean isSend) {
		network.notifyMessageContentSentOrReceived();
	}

	protected final void notifyStateChanged(int priorState) {
		notifyStateChanged(priorState, null);
	}

	/**
	 * @param messageIfError why the connection is going down, or null if not for an error.
	 */
	protected final void notifyStateChanged(int priorState, String messageIfError) {
		network.notifyStateChanged(priorState, (messageIfError == null) ? ConnectionResult.RESULT__SUCCESS
				: ConnectionResult.error(ConnectionResult.COMMUNICATION_ERROR, messageIfError), false);
	}

	protected final void notifyStateChangedDisconnectedAbruptly(int priorState, ConnectionResult result) {
		network.notifyStateChanged(priorState, result, true);
	}

	protected final void notifyMessageProviderOfSuccess(MessageProvider messageProvider) {
		network.notifyMessageProviderOfSuccess(messageProvider);
	}

	protected final void notifyMessageProviderOfFailure(MessageProvider messageProvider, String mesgIfAny) {
		network.notifyMessageProviderOfFailure(messageProvider, mesgIfAny);
	}

	protected final void logTrace(String message) {
		log.trace(prefix(message));
	}

	protected final void logDebug(String message) {
		log.debug(prefix(message));
	}

	protected final void logDebug(String message, Throwable t) {
		log.debug(prefix(message), t);
	}

	protected final void logInfo(String message) {
		log.info(prefix(message));
	}

	protected final void logWarn(String message) {
		log.warn(prefix(message));
	}

	protected final void logError(String message) {
		log.error(prefix(message));
	}

	protected final void logError(String message, Throwable t) {
		log.error(prefix(message), t);
	}

	private String prefix(String message) {
		return new StringBuffer("Connection #").append(getConnectionSeqNumIfStarted()).append(": ")
				.append(message).toString();
	}
}
