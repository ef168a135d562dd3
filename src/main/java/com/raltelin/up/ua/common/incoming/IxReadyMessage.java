/*
 * Carries the id of an interaction that the server reports as ready. fromXml reads that one
 * attribute, and the constructor rejects a null id, so a message without the attribute throws
 * IllegalArgumentException. dispatch is empty, so the id is only exposed through getInteractionId.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class IxReadyMessage extends AbstractIncomingMessage {
	
	// // Private Data Members ///////////////////////////////////////////
	
	private final String interactionId;
	
	// // Constructors ///////////////////////////////////////////
	
	public IxReadyMessage(final String interactionId,
			final long connectionSeqNum) {
		super(connectionSeqNum);
		// The id is required, so getInteractionId never returns null.
		if ((interactionId == null) ) {
			throw new IllegalArgumentException();
		}
		this.interactionId = interactionId;
	}
	
	// Public Method(s) ///////////////////////////////////////////
	
	public final String getInteractionId() {
		return interactionId;
	}
	
	// From AbstractIncomingMessage ///////////////////////////////////////////
	
	public final String getTypeString() {
		return "IxReady";
	}
	
	public final String getDebugString() {
		return new StringBuffer(
				"IxReady: ixId=").append(interactionId).toString();
	}
	
	/**
	 * Intentionally has no effect on the context when dispatched.
	 */
	public final void dispatch(final DispatchingContext context) {
	}

	// // Public Static Methods ///////////////////////////////////////////
	
	public final static IncomingMessage fromXml(final Document document,
			final int msgElementId, final long connectionSeqNum
			) {
		final String ixId = document.getAttributeValue(msgElementId,
				UpsUaXmlNamespace.IA__INTERACTION_READY_INTERACTION_ID);
		return new IxReadyMessage(ixId, connectionSeqNum);
	}
	
}
