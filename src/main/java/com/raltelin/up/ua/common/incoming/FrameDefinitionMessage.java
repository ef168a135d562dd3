/*
 * Holds one frame definitions element from an incoming XML document and hands it to the frame
 * definition manager on dispatch. The constructor reads the owner, owner type and timestamp
 * attributes and builds the dimension state right away, so parse errors surface when the message
 * is created rather than at dispatch. Dimension parsing looks only at the element's first child.
 * If that child is a dimension list, each dimension under it is added to a factory, and the
 * factory's result is kept for dispatch.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class FrameDefinitionMessage extends AbstractIncomingMessage {
    private final Document document;

    private final int frameDefinitionsId;

    private final String framesOwner;

    private final String framesOwnerType;

    private final long timestamp;

    private final RdDimNamespace.WithJoinRelFactory dsDimStateWithJoinRelFactory;

    public FrameDefinitionMessage(Document d, int msgElementId, long connnectionSeqNum) {
        super(connnectionSeqNum);
        document = d;
        frameDefinitionsId = msgElementId;
        framesOwner = d.getAttributeValue(msgElementId, UpsUaXmlNamespace.IA_FRAME_DEFINITIONS_FRAMES_OWNER);
        framesOwnerType = d.getAttributeValue(msgElementId, UpsUaXmlNamespace.IA_FRAME_DEFINITIONS_FRAMES_OWNER_TYPE);
        // The timestamp attribute is required: Long.parseLong throws NumberFormatException if it
        // is absent or not numeric.
        timestamp = Long.parseLong(d.getAttributeValue(msgElementId, UpsUaXmlNamespace.IA_FRAME_DEFINITIONS_TIMESTAMP));
        dsDimStateWithJoinRelFactory = parseDsDims(msgElementId);
    }

    private RdDimNamespace.WithJoinRelFactory parseDsDims(int msgElementId) {
        int dimListNodeId = document.getFirstChild(msgElementId);
        // The optional id is read from the first child before the child's node name is checked, so
        // it is taken even when that child is not a dimension list.
        String todIdIfAny = document.getAttributeValue(dimListNodeId, UpsUaXmlNamespace.IA_DIMENSION_LIST_TOD_ID);
        RdDimNamespace.Factory dimStateFactory = new RdDimNamespace.Factory(todIdIfAny, 5, Log.getJ2meLogger());
        if (document.getNodeNameIndex(dimListNodeId) == UpsUaXmlNamespace.NNI_DIMENSION_LIST) {
            parseDsDims(dimListNodeId, dimStateFactory);
        }
        // When the first child is not a dimension list, the factory still creates a dimension
        // state, just with no dimensions added.
        return dimStateFactory.createDimState();
    }

    private void parseDsDims(int dimListNodeId, RdDimNamespace.Factory map) {
        Document.Iterator i = document.iterator(dimListNodeId, UpsUaXmlNamespace.NNI_DIMENSION);
        while (i.hasNext()) {
            int dimNode = i.next();
            String id = document.getAttributeValue(dimNode, UpsUaXmlNamespace.IA_DIMENSION_ID);
            String name = document.getAttributeValue(dimNode, UpsUaXmlNamespace.IA_DIMENSION_NAME);
            String fieldPath = document.getAttributeValue(dimNode, UpsUaXmlNamespace.IA_DIMENSION_FIELD_PATH);
            String numValuesFieldPath = document.getAttributeValue(dimNode,
                    UpsUaXmlNamespace.IA_DIMENSION_NUM_VALUES_FIELD_PATH);
            // Both field paths must be integer strings, because a missing or non-numeric one
            // throws NumberFormatException out of the constructor.
            map.addDim(id, name, Integer.parseInt(fieldPath), Integer.parseInt(numValuesFieldPath));
        }
    }

    public String getTypeString() {
        return "FrameDef";
    }

    /**
     * The debug text lists the values in a fixed order, for example "FrameDef: id=7, owner=o,
     * ownerType=t, timestamp=100".
     */
    public String getDebugString() {
        return new StringBuffer("FrameDef").append(": id=").append(frameDefinitionsId).append(", owner=").append(
                framesOwner).append(", ownerType=").append(framesOwnerType).append(", timestamp=").append(
                timestamp).toString();
    }

    @Override
    public final void dispatch(DispatchingContext context) {
        context.getFrameManager().frameDefinitionsReceived(document, frameDefinitionsId, timestamp, framesOwnerType,
                                                           framesOwner, dsDimStateWithJoinRelFactory);
    }

    public final int getFrameDefinitionsNodeId() {
        return frameDefinitionsId;
    }

    public final String getFramesOwner() {
        return framesOwner;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getFramesOwnerType() {
        return framesOwnerType;
    }

}
