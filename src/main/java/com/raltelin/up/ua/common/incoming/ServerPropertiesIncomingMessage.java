package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;

/**
 * Encapsulates a server properties object received from the UP server.
 * 
 */
public final class ServerPropertiesIncomingMessage extends
		AbstractIncomingMessage {

	// // Private Data Members ///////////////////////////////////////////

	private final int serverRevisionNumber;

	// // Constructors ///////////////////////////////////////////

	private ServerPropertiesIncomingMessage(final long connectionSeqNum,
			final int serverRevisionNumber) {
        // The constructor is private, so instances come only from fromXml.
        super(connectionSeqNum);
		this.serverRevisionNumber = serverRevisionNumber;
	}

	// // Public Method(s) ///////////////////////////////////////////

	/**
	 * Gets the integer revision number that identifies the revision of the
	 * server that is running this UP.
	 * 
	 * @return Integer representing the server's revision number, or -1 if it
	 *         could not be parsed.
	 */
	public int getServerRevisionNumber() {
		return serverRevisionNumber;
	}

	// From AbstractIncomingMessage

	public final String getDebugString() {
		return new StringBuffer(
				"Server props: rev num (").append(
				serverRevisionNumber).append(")").toString();
	}

	public final String getTypeString() {
		return "serverProperties";
	}

	/**
	 * Dispatches the message within the given context.
	 * 
	 * @param context
	 *            that this message will use to perform all of its operations.
	 */
	public final void dispatch(final DispatchingContext context)
			throws Exception {
		context.dispatchServerPropertiesChanged(this);
	}

	// // Public Static Method(s) ///////////////////////////////////////////

	public final static IncomingMessage fromXml(final Document document,
			final int elementId, final long connectionSeqNum) {
		// A revision that is missing or not an integer does not fail the message. It is logged and
		// recorded as -1, matching what getServerRevisionNumber documents.
		IncomingMessage message;
		final String serverRevisionStr = document.getAttributeValue(
				elementId, UpsUaXmlNamespace.INDEX_ATTR_SERVER_REVISION);
		try {
			message = new ServerPropertiesIncomingMessage(connectionSeqNum,
					Integer.parseInt(serverRevisionStr));
		} catch (final NumberFormatException nfe) {
			Log.error("Failed to parse server revision number.", nfe);
			message = new ServerPropertiesIncomingMessage(connectionSeqNum, -1);
		}
		return message;
	}

}
