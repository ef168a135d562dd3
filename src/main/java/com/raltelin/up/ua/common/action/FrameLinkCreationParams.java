/*
 * Holds the settings a frame-link action is built from: label, target frame type id, target node
 * id, an always-new-frame flag and an optional enablement interaction-mode name. The static create
 * reads these from the attributes of one element of a parsed XML document, then passes them
 * through the constructor. The constructor's null checks mean a document lacking a label, frame
 * type or node id fails at creation time, not later when the link runs. All fields are final, so
 * an instance never changes after construction.
 */
package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.xml.parser.Document;

/**
 * The parameters used to create a frame-link action.
 */
public final class FrameLinkCreationParams
{
	private final String label;

	private final String targetFrameTypeId;

	private final String targetNodeId;

	private final boolean alwaysCreateNewFrame;

	private final String enablementIxnModeIfAny;

	public FrameLinkCreationParams(
		final String label, final String targetFrameTypeId,
		final String targetNodeId, final boolean alwaysCreateNewFrame,
		final String enablementIxnModeIfAny)
	{
		// The enablement mode is the only String allowed to be null; null means the link is always
		// enabled.
		if(label == null || targetFrameTypeId == null || targetNodeId==null)
		{
			throw new IllegalArgumentException();
		}

		this.label = label;
		this.targetFrameTypeId = targetFrameTypeId;
		this.targetNodeId = targetNodeId;
		this.alwaysCreateNewFrame = alwaysCreateNewFrame;
		this.enablementIxnModeIfAny = enablementIxnModeIfAny;
	}

	public static FrameLinkCreationParams create(
			final Document document, final int eId)
	{
		// Only the document is checked here; a null label, type id or node id read below makes the
		// constructor throw instead.
		if(document == null) throw new IllegalArgumentException();

		// get the label and params
		final String label = document.getAttributeValue(eId,
				UpsUaXmlNamespace.IA_FRAME_LINK_LABEL);
		final String targetFrameTypeId = document.getAttributeValue(eId,
				UpsUaXmlNamespace.IA_FRAME_LINK_FRAME_TYPE_ID);
		final String targetNodeId = XmlUtil.getAttribute(document,
				eId, UpsUaXmlNamespace.IA_FRAME_LINK_TARGET_NODE_ID);
		final boolean alwaysCreateNewFrame =
			XmlUtil.getBoolAttribute(document,
				eId, UpsUaXmlNamespace.IA_FRAME_LINK_ALWAYS_CREATE_NEW_FRAME);
		final String enablementIxnModeIfAny = XmlUtil.getAttribute(document,
				eId, UpsUaXmlNamespace.IA_FRAME_LINK_ENABLEMENT_IXN_MODE);

		// For example, an element without a target node id gives targetNodeId null here, and the
		// constructor then throws IllegalArgumentException.
		return new FrameLinkCreationParams(label, targetFrameTypeId,
			targetNodeId, alwaysCreateNewFrame, enablementIxnModeIfAny);
	}

	public final boolean isAlwaysCreateNewFrame()
	{
		return alwaysCreateNewFrame;
	}

	public final String getLabel()
	{
		return label;
	}

	public final String getTargetFrameTypeId()
	{
		return targetFrameTypeId;
	}

	public final String getTargetNodeId()
	{
		return targetNodeId;
	}

	/**
	 * @return This is the name of the interaction mode that declares whether or
	 * not this link should be enabled, or <code>null</code> if it should always be enabled.
	 */
	public String getEnablementIxnModeIfAny()
	{
		return enablementIxnModeIfAny;
	}
}
