/*
 * Signals that a request identified by a numeric id has completed, optionally with error text from
 * the server. fromXml parses the id and reads the error attribute, and dispatch turns the presence
 * of that text into a 0 or 1 flag for the context.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class RequestFulfilledMessage extends AbstractIncomingMessage {

	// // Private Data Members ///////////////////////////////////////////
	
	private final long requestId;
	
	/**
	 * Null means the request succeeded; any value, even an empty string, counts as an error.
	 */
	private final String serverErrorMessageIfAny;
	
	// // Constructor(s) ///////////////////////////////////////////
	
	public RequestFulfilledMessage(final long requestId,
			final String serverMessage, final long connnectionSeqNum) {
		super(connnectionSeqNum);
		this.requestId = requestId;
		this.serverErrorMessageIfAny = serverMessage;
	}
	
	public final static RequestFulfilledMessage fromXml(
            final Document document,
			final int elementId,
			final long connnectionSeqNum
			) {
		// A missing or non-numeric request id makes Long.parseLong throw NumberFormatException, so
		// no message is built.
		final long reqId = Long.parseLong(document.getAttributeValue(elementId,
				UpsUaXmlNamespace.IA_REQUEST_FULFILLED_REQUEST_ID));
		
		final String errorMessage = document.getAttributeValue(elementId,
				UpsUaXmlNamespace.IA_REQUEST_FULFILLED_ERROR_MSG);
		Log.debug(new StringBuffer("Created RequestFulfilledMessage. ID [")
				.append(reqId).append("]").toString());
		return new RequestFulfilledMessage(reqId, errorMessage, 
				connnectionSeqNum);
	}
	
	// From AbstractIncomingMessage ///////////////////////////////////////////
	
	public final String getTypeString() {
		return "ReqFulfilled";
	}
	
	public final String getDebugString() {
		return new StringBuffer("ReqFulfilled: reqId=").append(
				requestId).append(", errorMessage=").append(
						serverErrorMessageIfAny).toString();
	}
	
	public final void dispatch(final DispatchingContext context) {
		// For example, error text "x" gives hasError 1 and passes "x", while null gives 0 and
		// passes null.
		final int hasError = (serverErrorMessageIfAny != null) ? 1 : 0;
		context.dispatchRequestFulfilled(requestId, hasError,
				serverErrorMessageIfAny);
	}
}
