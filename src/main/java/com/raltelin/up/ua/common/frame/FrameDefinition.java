/*
 * Holds a frame type id, owner id, root flag and optional interaction mode, together with the
 * widget adapter built for that frame type. The package-private accessors let Frame reach the
 * label, adapter and root check.
 */
package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;

/**
 * Definition of a frame type, holding the widget adapter built for it.
 */
public final class FrameDefinition {
	
	private final String frameTypeId;
	private final String ownerId;
	private final String ixnModeIfAny;
	private final boolean isRoot;
    private final FrameWidgetAdapter frameWidget;

    public FrameDefinition(
    		String frameTypeId, 
    		String ownerId, 
    		boolean isRoot, 
    		String ixnModeIfAny,
    		FrameWidgetAdapter frameWidget) {
    	// The mode may be null; the type id, owner id and adapter may not.
    	if (frameTypeId == null ||  ownerId == null || frameWidget == null) {
    		throw new IllegalArgumentException();
    	}
    	this.frameTypeId = frameTypeId;
    	this.ownerId = ownerId;
    	this.isRoot = isRoot;
    	this.ixnModeIfAny = ixnModeIfAny;
    	this.frameWidget = frameWidget;
    }

    public boolean isRootForItsMode() {
    	return isRoot;
    }

    public String getFrameTypeId() {
    	return frameTypeId;
    }
    
    public String getIxnModeIfAny() {
    	return ixnModeIfAny;
    }
    
    String getLabel() {
    	return frameWidget.getFrameLabel();
    }

    boolean isRootForModeIfAny(String currentIxnModeIfAny) {
    	// A frame is root for the current mode only when it is marked root and
    	// ObjectUtil.refEquals accepts its mode against the given one.
    	return isRoot && ObjectUtil.refEquals(ixnModeIfAny, currentIxnModeIfAny);
    }

    FrameWidgetAdapter getFrameAdapter() {
    	return frameWidget;
    }
}
