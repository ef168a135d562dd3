/*
 * Classifies event codes by range and folds touch and mouse codes into one set of pointer codes,
 * so a handler can treat a tap and a click alike.
 */
package com.raltelin.up.ua.common.platform.llui;

public final class UaPointerInputUtils {
	//
	// CONSTANTS
	//

	public static final int POINTER__CANCEL = 20,
			POINTER__DOWN = 21,
			POINTER__UP = 22,
			POINTER__MOVE = 23,
			POINTER__CLICK = 24,
			POINTER__DOUBLE_CLICK = 25;

	//
	// STATIC
	//

	public static boolean getIsTouchEvent(int touchEvent) {
		// These bounds repeat UaInputMechanism's first and last constants: touch runs 0 to 8 and
		// mouse 10 to 17. Pointer codes here end at 25, so 26, POINTER__SCROLL in UaInputUtils, is
		// not recognized.
		return touchEvent >= 0 && touchEvent <= 8;
	}

	public static boolean getIsMouseEvent(int mouseEvent) {
		return mouseEvent >= 10 && mouseEvent <= 17;
	}

	public static boolean getIsPointerEvent(int pointerEvent) {
		return pointerEvent >= 20 && pointerEvent <= 25;
	}

	/** Maps touch and mouse events to pointer events; returns -1 for events without a pointer equivalent */
	public static int convertToPointerEvent(int event) {
		// Pointer codes pass through unchanged. MOUSE__CLICK (16) becomes 24, while pinch codes 6
		// to 8, MOUSE__OVER, MOUSE__OUT and unknown values become -1.
		if (!getIsPointerEvent(event)) {
			switch (event) {
				case UaInputMechanism.TOUCH__CANCEL:
				case UaInputMechanism.MOUSE__CANCEL:
					event = POINTER__CANCEL;
					break;
				case UaInputMechanism.TOUCH__DOWN:
				case UaInputMechanism.MOUSE__DOWN:
					event = POINTER__DOWN;
					break;
				case UaInputMechanism.TOUCH__UP:
				case UaInputMechanism.MOUSE__UP:
					event = POINTER__UP;
					break;
				case UaInputMechanism.TOUCH__MOVE:
				case UaInputMechanism.MOUSE__MOVE:
					event = POINTER__MOVE;
					break;
				case UaInputMechanism.TOUCH__TAP:
				case UaInputMechanism.MOUSE__CLICK:
					event = POINTER__CLICK;
					break;
				case UaInputMechanism.TOUCH__DOUBLE_TAP:
				case UaInputMechanism.MOUSE__DOUBLE_CLICK:
					event = POINTER__DOUBLE_CLICK;
					break;
				default:
					event = -1;
					break;
			}
		}

		return event;
	}
}
