/*
 * Groups several server messages parsed from one XML element into a single message. fromXml builds
 * each child through the undomer, and every child gets the composite's connection sequence number.
 * dispatch forwards the children in list order to the same context, logging per-child timing at
 * debug level. It stops at the first child that throws.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Composite message to allow multiple server messages to be grouped into one single xml.
 */
public final class CompositeMessage extends AbstractIncomingMessage {
	private final WlArrayList messageList;
	
	public CompositeMessage(final WlArrayList messageList, final long connnectionSeqNum) {
		super(connnectionSeqNum);
		if (messageList == null) throw new IllegalArgumentException();
		this.messageList = messageList;
	}
	 
	public String getDebugString() {
		// Example: two children with debug strings A and B give "Composite { (A), (B) }". An empty
		// list gives "Composite {  }".
		String retval = "Composite { ";
		final int numMessages = messageList.getSize();
		for (int i = 0; i < numMessages; i++) {
			IncomingMessage message = (IncomingMessage) messageList.get(i);
			retval += "(" + message.getDebugString() + (i == (numMessages - 1) ? ")" : "), ");
		}
		return retval + " }";
	}
	
	public String getTypeString() {
		return "Composite";
	}

	public void dispatch(final DispatchingContext context) throws Exception {
		final int numMsgs	= messageList.getSize();
		for (int i = 0;i < numMsgs;i++) {
			final IncomingMessage msg	= (IncomingMessage) messageList.get(i);
			try {
				final long timeBeforeDispatch	= System.currentTimeMillis();
				if (Log.getIsDebugEnabled()) Log.debug("Sub-dispatching message'" + msg.getDebugString() + "'.");
				msg.dispatch(context);
				if (Log.getIsDebugEnabled()) Log.debug("Dispatched message'" + msg.getDebugString() + "' in " + (System.currentTimeMillis() - timeBeforeDispatch) + "ms");
			} catch (Exception e) {
				Log.error("Dipatch message failed: "+msg.getDebugString(), e);
				throw e;
			}
		}
	}
	public static IncomingMessage fromXml(final Document document, final int msgElementId, final long connectionSeqNum, final DapUndomer undomer) {		
		final WlArrayList  messageList	= new WlArrayList(8);

		// The loop runs over siblings from the first child element until getNextSibling returns
		// -1. Children the undomer returns null for are skipped with a warning, so the list can be
		// shorter than the child count, or empty.
		for (int nodeId = XmlUtil.getFirstChildElement(document, msgElementId); nodeId != -1; nodeId = document.getNextSibling(nodeId)) {
			final IncomingMessage msg	= undomer.createMessage(document, nodeId, connectionSeqNum);
			if (msg != null) {
				messageList.add(msg);
			} else {
				Log.warn("Could not create a message in a composite message.");
			}
		}
		
		return new CompositeMessage(messageList, connectionSeqNum);
	}
}
