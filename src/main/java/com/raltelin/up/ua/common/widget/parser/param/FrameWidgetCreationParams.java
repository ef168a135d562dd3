/*
 * Holds a frame's type id, its root flag and the container parameters parsed from the same widget
 * element.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class FrameWidgetCreationParams {
	private final String frameTypeId;
	private final boolean isRootFrame;
	private final ContainerWidgetCreationParams frameContainerParams;
	
	/**
	 * <code>theme</code> is not used.
	 * 
	 * @param frameTypeId Id of frame type
	 * @throws IllegalArgumentException if <code>frameTypeId</code> is <code>null</code>
	 */
	public FrameWidgetCreationParams(Document doc, int widgetElm, Action.IxnContext actionContext, String frameTypeId, UaTheme theme, boolean isRoot) {
		super();
		// Fails fast on a null type id; the other arguments are not checked here.
		if (frameTypeId == null) throw new IllegalArgumentException();
		this.frameTypeId = frameTypeId;
		this.isRootFrame = isRoot;
		// The theme argument plays no part; the container parameters get false and a null parent
		// container.
		this.frameContainerParams = new ContainerWidgetCreationParams(doc, widgetElm, false, actionContext, null);
	}
	
	
	public String getFrameTypeId() {
		return frameTypeId;
	}


	public boolean getIsRoot() {
		return isRootFrame;
	}


	public ContainerWidgetCreationParams getFrameContainerParams() {
		return frameContainerParams;
	}
	
}
