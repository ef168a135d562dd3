/*
 * Marks loss of synchronisation and holds only the connection sequence number; fromXml ignores the
 * document, and dispatch hands the message to the context's dispatchSyncLost.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.common.xml.parser.Document;

public final class SyncLostMessage extends AbstractIncomingMessage {

	public SyncLostMessage(final long connectionSeqNum) {
		super(connectionSeqNum);
	}

	public final String getTypeString() {
		return "SyncLost";
	}

	public final String getDebugString() {
		return "SyncLost";
	}

	public final void dispatch(final DispatchingContext context) {
		context.dispatchSyncLost(this);
	}

	public final static IncomingMessage fromXml(
			final Document document, final int elemId,
			final long connectionSeqNum
	){
		return new SyncLostMessage(connectionSeqNum);
	}
}
