/*
 * Yes-or-no queries for which input kinds a device offers: key, touch, gesture, mouse and
 * five-way.
 */
package com.raltelin.up.ua.common.platform.llui;

public interface UaInputCapabilities {
	//
	// PUBLIC API
	//

	public boolean getHasKeyInput();

	public boolean getHasTouchInput();

	public boolean getHasGestureInput();

	public boolean getHasMouseInput();

	public boolean getHasFiveWayInput();
}
