/*
 * Carries a batch of invocations announced by the server and adds each one to the invocation
 * manager on dispatch. fromXml builds the batch by reading an id, task id and name from each child
 * node of the message element. The constructor rejects only a null array, so an empty batch is
 * allowed.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.invocation.Invocation;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class InvocationsAddedMessage extends AbstractIncomingMessage {
    private final Invocation[] invocations;

    public InvocationsAddedMessage(Invocation[] invocations, long connnectionSeqNum) {
        super(connnectionSeqNum);
        if (invocations == null) {
            throw new IllegalArgumentException();
        }
        this.invocations = invocations;
    }

    public String getTypeString() {
        // Only the first invocation's id names the message, and an empty batch gives "InvAdd: ".
        return new StringBuffer("InvAdd: ").append(invocations.length > 0 ? invocations[0].getId() : "").toString();
    }

    public String getDebugString() {
        // The ids are joined with commas, so ids a and b give "InvAdd { a, b }" and an empty batch
        // gives "InvAdd {  }".
        String debugString = "InvAdd { ";
        for (int i = 0, numInvs = invocations.length; i < numInvs; i++) {
            Invocation inv = invocations[i];
            debugString = new StringBuffer(debugString).append(inv.getId()).toString();
            if (i != numInvs - 1) {
                debugString = new StringBuffer(debugString).append(", ").toString();
            }
        }
        return new StringBuffer(debugString).append(" }").toString();
    }

    @Override
    public void dispatch(DispatchingContext context) {
        InvocationManager invocationMgr = context.getInvocationManager();
        // Invocations are added in the order they appeared in the XML.
        for (int i = 0; i < invocations.length; i++) {
            invocationMgr.addInvocation(invocations[i]);
        }
    }

    public static IncomingMessage fromXml(Document document, int msgId, long connectionSeqNum) {
        int invocationNodesId = XmlUtil.getChildNodes(document, msgId);
        int numInvs = document.getNumberOfChildren(msgId);
        // The array is sized from the child count. The loop below fills one slot per sibling, in
        // document order, until getNextSibling returns -1.
        Invocation[] invocations = new Invocation[numInvs];
        for (int i = 0; invocationNodesId != -1; invocationNodesId = document.getNextSibling(invocationNodesId), i++) {
            String invocationId = document.getAttributeValue(invocationNodesId,
                    UpsUaXmlNamespace.INDEX_ATTR_INVOCATION_INVOCATION_ID);
            String taskId = document.getAttributeValue(invocationNodesId,
                    UpsUaXmlNamespace.INDEX_ATTR_INVOCATION_TASK_ID);
            String name = document.getAttributeValue(invocationNodesId, UpsUaXmlNamespace.INDEX_ATTR_INVOCATION_NAME);
            invocations[i] = new Invocation(invocationId, taskId, name);
        }
        return new InvocationsAddedMessage(invocations, connectionSeqNum);
    }

}
