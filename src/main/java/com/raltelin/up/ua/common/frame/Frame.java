/*
 * Ties one interaction to its current frame definition and field path params. Preparing,
 * refreshing, changing params and changing the definition all end in updateNativeFrame. That
 * method asks the definition's widget adapter to fill in data from the interaction, the params and
 * this frame, and passes along whether the update is dynamic.
 */
package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.util.ObjectUtil;

/**
 * A frame of an interaction, built from a frame definition.
 * 
 * @see FrameDefinition
 */
public final class Frame implements UaFrameRef.ForIxn {

	private final UaIxn ix;
	private FrameDefinition definition;
	private FieldPathParams fieldPathParams = FieldPathParams.NULL_PARAMS;

	public Frame(FrameDefinition definition, UaIxn ix) {
		if (definition == null || ix == null) {
			throw new IllegalArgumentException();
		}
		this.definition = definition;
		this.ix = ix;
	}
	
	public final void prepareForDisplay(FieldPathParams newParams) {
		// Params are replaced only when FieldPathParams.same reports a difference, but the native
		// frame is filled in again in both cases.
		boolean paramsDiffer = (! FieldPathParams.same(newParams, fieldPathParams));
		
		if (paramsDiffer) {
			fieldPathParams = newParams;
		}
		
		if (definition == null) {
			Log.warn("No frame definition to prepare.");
		} else {
			updateNativeFrame(false);
		}
	}
	
	public void dispose() {
	}
	
	public void refreshData(boolean isNotificationOriginatedRefresh) {
		Log.info("Refresh frame data. Is dynamic update = " + isNotificationOriginatedRefresh);
		updateNativeFrame(isNotificationOriginatedRefresh);
	}
	
	public void updateParams(FieldPathParams newParams) {
		// Unlike prepareForDisplay, this replaces the params without comparing them first.
		fieldPathParams = newParams;
		updateNativeFrame(false);
	}
	
	public void updateDefinition(FrameDefinition newDefinition) {
		if (newDefinition == null) {
			throw new IllegalArgumentException();
		}
		definition = newDefinition;
		// A new definition is filled in with the params the frame already holds.
		prepareForDisplay(fieldPathParams);
	}
	
	private void updateNativeFrame(boolean isDynamicDataUpdate) {
		if (definition == null) {
			Log.warn("No frame definition to prepare.");
		} else {
			definition.getFrameAdapter().populateFrameData(ix, fieldPathParams, isDynamicDataUpdate, this);
		}
	}
	
	public boolean belongsTo(Interaction candidateOwner) {
		// Frames match owners by interaction id, and a null owner gives false.
		return (candidateOwner != null) && ix.getId().equals(candidateOwner.getId());
	}

	public FrameDefinition getDefinition() {
		return definition;
	}

	public String getTitle() {
		return definition.getLabel();
	}
	
    public FrameWidgetAdapter getFrameAdapter() {
        return (definition != null) ? definition.getFrameAdapter() : null;
    }

	public UaIxn getInteraction() {
		return ix;
	}
	
	public String getType() {
		return "ixnFrameWithDef";
	}
	
	public FieldPathParams getFpParams() {
		return fieldPathParams;
	}
	
	public boolean isRootForModeIfAny(String currentIxnModeIfAny) {
		return definition.isRootForModeIfAny(currentIxnModeIfAny);
	}
	
	public UaUiPlatformFrame getPlatformFrame() {
		return (definition.getFrameAdapter().getNativeFrame());
	}
	
	// ////////////////////////////
	// Static utils
	//
    public static final boolean haveSameParams(Frame[] frames) {
    	if (frames == null) {
    		throw new IllegalArgumentException();
    	}
    	if (frames.length == 1) {
    		return true;
    	}
    	FieldPathParams firstParams = frames[0].getFpParams();
    	for (int i = 1; i < frames.length; i++) {
    		if (! ObjectUtil.refEquals(firstParams, frames[i].getFpParams())) {
    			return false;
    		}
    	}
    	return true;
    }
}
