/*
 * Signals that a sync-up has finished: the message holds only the connection sequence number and,
 * on dispatch, hands itself to the context's sync-up-complete handler.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.common.xml.parser.Document;

public final class SyncupCompleteMessage extends AbstractIncomingMessage {

	public SyncupCompleteMessage( final long connectionSeqNum ) {
		super( connectionSeqNum );
	}
	
	/**
	 * Ignores doc and elemId, because this message carries no attributes.
	 */
	public static final IncomingMessage fromXml( final Document doc, final int elemId, final long connectionSeqNum ) {
		return new SyncupCompleteMessage( connectionSeqNum );
	}

	public final String getTypeString() {
		return "SyncComplete";
	}
	
	public final String getDebugString() {
		return "SyncComplete";
	}

	public final void dispatch( DispatchingContext context ) throws Exception {
		context.dispatchSyncupComplete( this );
	}
	
}
