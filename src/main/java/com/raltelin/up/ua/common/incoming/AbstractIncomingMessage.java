/*
 * Base for incoming server messages that holds a non-negative connection sequence number,
 * rejecting negatives, while subclasses supply the debug text, type name and dispatch behaviour.
 */
package com.raltelin.up.ua.common.incoming;

public abstract class AbstractIncomingMessage implements IncomingMessage {
	private final long connectionSeqNum;

	public AbstractIncomingMessage(final long connectionSeqNum) {
		if (connectionSeqNum < 0) throw new IllegalArgumentException();
		this.connectionSeqNum = connectionSeqNum;
	}

	public abstract String getDebugString();	
	
	public abstract void dispatch(final DispatchingContext context) throws Exception;

	public abstract String getTypeString();

	public long getConnectionSeqNum() {
		return connectionSeqNum;
	}
}
