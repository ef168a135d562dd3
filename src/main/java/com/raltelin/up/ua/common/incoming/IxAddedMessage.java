/*
 * Describes one interaction the server has started and registers it with the interaction manager
 * on dispatch. fromXml pulls every value from the attributes of a single element and normalises
 * the optional ones. Missing strings stay null, the KPI change interval gets -1 as its fallback,
 * and an empty context params string counts as absent. All values are kept in final fields and
 * passed on unchanged, so the object is only a parsed snapshot.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.interaction.api.ClientRequestRefId;
import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class IxAddedMessage extends AbstractIncomingMessage {
    private final String interactionId;

    private final String invocationId;

    private final ClientRequestRefId clientRequestRefIdIfAny;

    private final String classId;

    private final String name;

    private final String iconIdIfAny;

    private final long startTime;

    private final long kpiChangeIntervalIfAny;

    private final int state;

    private final boolean ixOwnsFrames;

    private final String ixModeIdIfAny;

    private final FieldPathParams ixnModeContextIfAny;

    private final boolean isError;

    /**
     * No argument is checked here, so a message built directly can hold null ids, unlike the
     * invocation and attribute-change messages, which reject nulls.
     */
    public IxAddedMessage(String interactionId, String invocationId, ClientRequestRefId clientRequestRefIdIfAny,
            String classId, String name, String iconIdIfAny, long startTime, long kpiChangeIntervalIfAny, int state,
            boolean ixOwnsFrames, long connectionSeqNum, String ixModeIdIfAny, FieldPathParams ixnModeContextIfAny, boolean isError) {
        super(connectionSeqNum);
        this.interactionId = interactionId;
        this.invocationId = invocationId;
        this.clientRequestRefIdIfAny = clientRequestRefIdIfAny;
        this.classId = classId;
        this.name = name;
        this.iconIdIfAny = iconIdIfAny;
        this.startTime = startTime;
        this.kpiChangeIntervalIfAny = kpiChangeIntervalIfAny;
        this.state = state;
        this.ixOwnsFrames = ixOwnsFrames;
        this.ixModeIdIfAny = ixModeIdIfAny;
        this.ixnModeContextIfAny = ixnModeContextIfAny;
        this.isError = isError;
    }

    public static IxAddedMessage fromXml(Document document, int elementId, long connectionSeqNum) {
        System.currentTimeMillis();
        // Start time and, further down, state are required numbers: Long.parseLong and
        // Integer.parseInt throw NumberFormatException when either is missing or malformed.
        long startTime = Long.parseLong(document.getAttributeValue(elementId,
                UpsUaXmlNamespace.IA__INTERACTION_ADDED_START_TIME));
        // -1 is passed as the value to use when the attribute is missing, so an absent interval
        // reaches the manager as -1 rather than causing an error.
        long kpiChangeIntervalIfAny = document.getLongAttrValue(elementId,
                UpsUaXmlNamespace.IA__INTERACTION_ADDED_TYPICAL_KPI_CHANGE_INTERVAL, -1L);
        String ixClassId = document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_CLASS_ID);
        // Only the exact string "true" counts, so "TRUE", "1" or an absent attribute all give
        // false here.
        boolean ixOwnsFramesAttr = "true".equals(document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_IX_OWNS_FRAMES));
        String ixnModeIfAny = document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_IX_MODE_ID);
        String paramsStr = document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_IX_CONTEXT_PARAMS);
        // A null or empty params string yields null instead of being parsed, so only non-empty
        // text reaches FieldPathParams.fromString.
        FieldPathParams modeContextParamsIfAny = ObjectUtil.isNullOrEmpty(paramsStr) ? null : FieldPathParams.fromString(paramsStr);
        String clientReqRefIdStrIfAny = document.getAttributeValue(elementId,
                UpsUaXmlNamespace.IA__INTERACTION_ADDED_CLIENT_REQUEST_REF_ID);
        // Unlike the params, only a missing attribute gives null here; an empty string is still
        // handed to ClientRequestRefId.fromString.
        ClientRequestRefId clientRefIdIfAny = clientReqRefIdStrIfAny == null ? null
                : ClientRequestRefId.fromString(clientReqRefIdStrIfAny);
        boolean isError = XmlUtil.getBoolAttribute(document, elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_IS_ERROR);
        // An interaction owns its frames when the attribute says so or when no class id was sent.
        // For example, a missing class id gives true even when the frames attribute is absent.
        return new IxAddedMessage(
                document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_INTERACTION_ID),
                document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_INVOCATION_ID),
                clientRefIdIfAny, ixClassId,
                document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_NAME),
                document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_ICON_ID),
                startTime, kpiChangeIntervalIfAny,
                Integer.parseInt(document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__INTERACTION_ADDED_STATE)),
                ixOwnsFramesAttr || ixClassId == null,
                connectionSeqNum, ixnModeIfAny, modeContextParamsIfAny, isError);

    }

    public String getTypeString() {
        return new StringBuffer("IxAdd: name=").append(name).append(", ix=").append(interactionId).toString();
    }

    /**
     * The debug text matches the type string: the name, then the interaction id.
     */
    public String getDebugString() {
        return new StringBuffer("IxAdd: name=").append(name).append(", ix=").append(interactionId).toString();
    }

    @Override
    public void dispatch(DispatchingContext context) {
        IxManager ixManager = context.getInteractionManager();
        // Dispatch only forwards the stored values. Nothing is looked up or validated here.
        ixManager.addInteraction(interactionId, invocationId, clientRequestRefIdIfAny, classId, name, iconIdIfAny,
                startTime, kpiChangeIntervalIfAny, state, ixOwnsFrames, ixnModeContextIfAny, ixModeIdIfAny, isError);
    }

    public boolean getIxOwnsFrames() {
        return ixOwnsFrames;
    }

}
