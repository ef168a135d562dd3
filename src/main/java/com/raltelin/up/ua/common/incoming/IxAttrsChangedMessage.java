/*
 * Carries new display attributes for one existing interaction: its name, icon, mode and mode
 * context. fromXml reads them from a single element. Dispatch routes them through the dispatching
 * context, which ignores interaction ids it does not know.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class IxAttrsChangedMessage extends AbstractIncomingMessage {

    private final String ixId;

    private final String newName;

    private final String newIconIdIfAny;

    private final FieldPathParams newContextPathIfAny;

    private final String newModeIdIfAny;

    public IxAttrsChangedMessage(String ixId, String newName, String newIconIdIfAny, String newModeIdIfAny, FieldPathParams newContextPathIfAny, long connectionSeqNum) {
        super(connectionSeqNum);
        // The interaction id is the only required value. fromXml passes a missing id attribute
        // straight through to here, so such a message fails with IllegalArgumentException during
        // parsing.
        if (ixId == null) {
            throw new IllegalArgumentException();
        }
        // A missing name becomes the empty string, so the interaction receives "" rather than
        // null. Icon, mode and context stay null when absent.
        String nonNullName = newName == null ? "" : newName;
        this.ixId = ixId;
        this.newName = nonNullName;
        this.newIconIdIfAny = newIconIdIfAny;
        this.newContextPathIfAny = newContextPathIfAny;
        this.newModeIdIfAny = newModeIdIfAny;
    }

    public static IncomingMessage fromXml(Document doc, int elemId, long connectionSeqNum) {
        String ixId = doc.getAttributeValue(elemId, UpsUaXmlNamespace.IA_IX_ATTRS_CHANGED_IX_ID);
        String newName = doc.getAttributeValue(elemId, UpsUaXmlNamespace.IA_IX_ATTRS_CHANGED_NAME);
        String newIconIdIfAny = doc.getAttributeValue(elemId, UpsUaXmlNamespace.IA_IX_ATTRS_CHANGED_ICON_ID);
        String modeIfAny = doc.getAttributeValue(elemId, UpsUaXmlNamespace.IA_IX_ATTRS_CHANGED_MODE_ID);
        String paramsStr = doc.getAttributeValue(elemId, UpsUaXmlNamespace.IA_IX_ATTRS_CHANGED_CONTEXT_PARAMS);
        // Follows the same rule as for added interactions: null or empty params text means no
        // context.
        FieldPathParams params = ObjectUtil.isNullOrEmpty(paramsStr) ? null : FieldPathParams.fromString(paramsStr);
        return new IxAttrsChangedMessage(ixId, newName, newIconIdIfAny, modeIfAny, params, connectionSeqNum);
    }

    public String getTypeString() {
        return "IxNameChange";
    }

    public String getDebugString() {
        return new StringBuffer("IxNameChange: id=").append(ixId).append(", newName=").append(newName).toString();
    }

    @Override
    public void dispatch(DispatchingContext context) {
        // The stored values are forwarded unchanged, in the order the context method expects.
        context.dispatchIxnAttrsChanged(ixId, newName, newIconIdIfAny, newModeIdIfAny, newContextPathIfAny);
    }

}
