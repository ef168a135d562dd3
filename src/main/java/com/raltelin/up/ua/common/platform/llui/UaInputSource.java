/*
 * Adds one setter per input kind to the capability queries, each taking the matching listener type
 * nested in UaInputMechanism, so a source reports what it supports and who receives its events.
 */
package com.raltelin.up.ua.common.platform.llui;

public interface UaInputSource extends UaInputCapabilities {
	//
	// PUBLIC API
	//

	public abstract void setTouchListener(UaInputMechanism.TouchInputListener touchInputListener);

	public abstract void setGestureListener(UaInputMechanism.GestureInputListener gestureInputListener);

	public abstract void setMouseListener(UaInputMechanism.MouseInputListener mouseInputListener);

	public abstract void setKeyListener(UaInputMechanism.KeyInputListener keyInputListener);

	public abstract void setFiveWayListener(UaInputMechanism.FiveWayNavInputListener fiveWayNavInputListener);
}
