/*
 * Reports that an interaction moved to a new numeric state. fromXml reads the interaction id, the
 * state and a reason, and dispatch forwards only the id and the new state to the interaction
 * manager. The reason and timestamp are available only through the getters.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class IxStateChangedMessage extends AbstractIncomingMessage {

	private final String interactionId;

	private final int newState;

	private final String reason;

	/**
	 * Set from the constructor argument; messages built by fromXml always carry 0.
	 */
	private final long timestamp;

	public IxStateChangedMessage(
			final String interactionId,
			final int newState,
			final String reason,
			final long timestamp,
			final long connectionSeqNum
	) {
		super(connectionSeqNum);
		this.interactionId = interactionId;
		this.newState = newState;
		this.reason = reason;
		this.timestamp = timestamp;
	}
	
	public final static IncomingMessage fromXml(final Document document,
			final int elementId, final long connectionSeqNum
	) {
		final String ixId = document.getAttributeValue(elementId, 
				UpsUaXmlNamespace.INDEX_ATTR_IX_STATE_CHANGED_IX_ID);
		final String state = document.getAttributeValue(elementId,
				UpsUaXmlNamespace.INDEX_ATTR_IX_STATE_CHANGED_STATE);
		final String reason = document.getAttributeValue(elementId, 
				UpsUaXmlNamespace.INDEX_ATTR_IX_STATE_CHANGED_REASON);
		// The state attribute must be an integer: a missing or non-numeric value makes parseInt
		// throw NumberFormatException, and no message is created.
		return new IxStateChangedMessage(ixId, Integer.parseInt( 
				state), reason, 0, connectionSeqNum);
	}
		
	public final String getInteractionId() {
		return interactionId;
	}

	public final int getNewState() {
		return newState;
	}
	
	public final String getReason() {
		return reason;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final String getTypeString() {
		return "IxStateChange";
	}

	public final String getDebugString() {
		return new StringBuffer(
				"IxStateChange: ixId=").append(interactionId).append(
				", newState=").append(newState).toString();
	}

	public final void dispatch(final DispatchingContext context) {
		// The reason is not passed on; only the id and the new state reach the interaction
		// manager.
		context.getInteractionManager().updateIxnState( 
				this.interactionId, this.newState);
	}
	
	
}
