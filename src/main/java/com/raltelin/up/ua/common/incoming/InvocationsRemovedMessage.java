/*
 * Carries the ids of invocations the server removed. On dispatch it drops each invocation together
 * with the interactions that belong to it. fromXml reads only the invocation id attribute from
 * each child node of the message element.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class InvocationsRemovedMessage extends AbstractIncomingMessage {
    private final String[] invocationIds;

    public InvocationsRemovedMessage(String[] invocationIds, long connnectionSeqNum) {
        super(connnectionSeqNum);
        // A null array is rejected, while an empty one is accepted and dispatches nothing.
        if (invocationIds == null) {
            throw new IllegalArgumentException();
        }
        this.invocationIds = invocationIds;
    }

    public String getTypeString() {
        return "InvRemoved";
    }

    public String getDebugString() {
        // Uses the same comma-joined form as the added message, so ids a and b give "InvRemoved {
        // a, b }".
        String debugString = "InvRemoved { ";
        for (int i = 0, numInvs = invocationIds.length; i < numInvs; i++) {
            String invId = invocationIds[i];
            debugString = new StringBuffer(debugString).append(invId).toString();
            if (i != numInvs - 1) {
                debugString = new StringBuffer(debugString).append(", ").toString();
            }
        }
        return new StringBuffer(debugString).append(" }").toString();
    }

    @Override
    public void dispatch(DispatchingContext context) {
        InvocationManager invocationMgr = context.getInvocationManager();
        IxManager ixMgr = context.getInteractionManager();
        for (int i = 0; i < invocationIds.length; i++) {
            // Each id is handled fully, the invocation first and then its interactions, before the
            // next id is taken.
            invocationMgr.removeInvocation(invocationIds[i]);
            ixMgr.removeInteractionsFor(invocationIds[i]);
        }
    }

    public static IncomingMessage fromXml(Document document, int msgId, long connectionSeqNum) {
        int invocationNodesId = XmlUtil.getChildNodes(document, msgId);
        // The array length comes from the child count. Slots are filled as the loop follows
        // sibling links from the first returned node until it reaches -1.
        int numInvs = document.getNumberOfChildren(msgId);
        String[] invocationIds = new String[numInvs];
        for (int i = 0; invocationNodesId != -1; invocationNodesId = document.getNextSibling(invocationNodesId), i++) {
            String invocationId = document.getAttributeValue(invocationNodesId,
                    UpsUaXmlNamespace.INDEX_ATTR_INVOCATION_INVOCATION_ID);
            invocationIds[i] = invocationId;
        }
        return new InvocationsRemovedMessage(invocationIds, connectionSeqNum);
    }

}
