/*
 * Tells the client that the modal interaction for an invocation has changed. fromXml reads the
 * invocation id and the modal interaction id, and dispatch hands the whole message to the
 * context's dispatchModalIxnChanged. Only the invocation id is required.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class ModalIxnChangedMessage extends AbstractIncomingMessage {
	
	// // Private Data Members ///////////////////////////////////////////
	
	private final String invocationId;

	private final String modalIxnId;
	
	public ModalIxnChangedMessage(
            final long connectionSeqNum,
			final String invocationId,
			final String modalIxnId
	) {
		super(connectionSeqNum);
        // Only the invocation id is checked; modalIxnId may be null, for example when its
        // attribute is absent.
        if (invocationId == null) {
			throw new IllegalArgumentException();
		}
		this.invocationId = invocationId;
		this.modalIxnId = modalIxnId;
	}
	
	// // Public Method(s) ///////////////////////////////////////////
	
	public final String getInvocationId() {
		return invocationId;
	}

	public final String getModalIxnId() {
		return modalIxnId;
	}
	
	// From AbstractIncomingMessage ///////////////////////////////////////////

    public void dispatch( DispatchingContext context ) 
    {
        // Unlike the other accessors here, this method is not final.
        context.dispatchModalIxnChanged( this );
    }
    
	public final String getTypeString() {
		return "ModalIxnChanged";
	}
	
	public final String getDebugString() {
		return new StringBuffer("ModalIxnChanged: ixId=").append( 
				modalIxnId ).append(", invId=").append( 
				invocationId ).toString();
	}
	
	// // Public Static Methods ///////////////////////////////////////////
	
	public final static ModalIxnChangedMessage fromXml(
	        final Document document,
			final int elementId,
            final long connectionSeqNum
			) {
		final String invocationId = document.getAttributeValue(elementId, 
				UpsUaXmlNamespace.IA_MODAL_IXN_CHANGED_INVOCATION_ID);
		final String modalIxnId = document.getAttributeValue(elementId, 
				UpsUaXmlNamespace.IA_MODAL_IXN_CHANGED_MODAL_IXN_ID);
		// The constructor takes the connection sequence number first, unlike the other message
		// types here, so the arguments are ordered to match.
		return new ModalIxnChangedMessage( connectionSeqNum, invocationId,
			modalIxnId);
	}
	
}
