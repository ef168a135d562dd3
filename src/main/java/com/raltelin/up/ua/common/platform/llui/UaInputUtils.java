package com.raltelin.up.ua.common.platform.llui;

public final class UaInputUtils {
	//
	// CONSTANTS
	//

	/** Identifies no modifier key */
	public static final int KEY__MODIFIER_NONE = 0;

	/** Identifies the SHIFT key */
	public static final int KEY__MODIFIER_SHIFT = 1;

	/** Identifies the Alt (Alternate) key */
	public static final int KEY__MODIFIER_ALT = 2;

	/**
	 * Modifiers are distinct ids, not bit flags. SHIFT | ALT equals CTRL, so they cannot be
	 * combined.
	 */
	public static final int KEY__MODIFIER_CTRL = 3;

	/**
	 * Pointer events use 20 to 26, above the touch and mouse ranges, so convertToPointerEvent can
	 * pass them through. UaPointerInputUtils repeats 20 to 25 but has no POINTER__SCROLL.
	 */
	public static final int POINTER__CANCEL = 20;

	public static final int POINTER__DOWN = 21;

	public static final int POINTER__UP = 22;

	public static final int POINTER__MOVE = 23;

	public static final int POINTER__CLICK = 24;

	public static final int POINTER__DOUBLE_CLICK = 25;

	public static final int POINTER__SCROLL = 26;

	/**
	 * Special keys use negative ids, which getChar returns as is.
	 */
	public static final KeyCode KEY__MENU = new KeyCode(-1);

	/** Indicates the user has pressed the ESC (escape) key */
	public static final KeyCode KEY__ESC = new KeyCode(-2);

	/** Indicates the user has pressed the HOME key */
	public static final KeyCode KEY__HOME = new KeyCode(-3);

	/** Indicates the user has pressed the SPACE bar */
	public static final KeyCode KEY__SPACE = new KeyCode(-4);

	public static final KeyCode KEY__LEFT_ARROW = new KeyCode(-5);

	public static final KeyCode KEY__RIGHT_ARROW = new KeyCode(-6);

	public static final KeyCode KEY__UP_ARROW = new KeyCode(-7);

	public static final KeyCode KEY__DOWN_ARROW = new KeyCode(-8);

	public static final KeyCode KEY__SELECT = new KeyCode(-9);

	//
	// STATIC
	//

	public static boolean getIsTouchEvent(int touchEvent) {
		return touchEvent >= UaInputMechanism.TOUCH__FIRST_EVENT_CONSTANT && touchEvent <= UaInputMechanism.TOUCH__LAST_EVENT_CONSTANT;
	}

	public static boolean getIsMouseEvent(int mouseEvent) {
		return mouseEvent >= UaInputMechanism.MOUSE__FIRST_EVENT_CONSTANT && mouseEvent <= UaInputMechanism.MOUSE__LAST_EVENT_CONSTANT;
	}

	public static boolean getIsPointerEvent(int pointerEvent) {
		return pointerEvent >= POINTER__CANCEL && pointerEvent <= POINTER__SCROLL;
	}

	/** Maps touch and mouse events to pointer events; returns -1 for events without a pointer equivalent */
	public static int convertToPointerEvent(int event) {
		// Pointer events come back unchanged. Pinch events, MOUSE__OVER, MOUSE__OUT and unknown
		// values give -1. Nothing maps to POINTER__SCROLL.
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

	//
	// NESTED TYPES
	//

	public interface TouchInputListener {
		/**
		 * Handles touch input.
		 *
		 * @param touchEvent The touch event that occurred
		 * @param twoWay If true, the return result matters
		 * @param absContentX The absolute horizontal x position
		 * @param absContentY The absolute vertical y position
		 * @param currentTimeMs Time of the input event in milliseconds
		 * @return True if the listener consumed this event
		 */
		public abstract boolean handleTouch(int touchEvent,
				boolean twoWay,
				int absContentX,
				int absContentY,
				long currentTimeMs);
	}

	public interface SelectionHandler {
		public void onDown(int contentX, int contentY);
		public void onUp(int contentX, int contentY);
		public void onKeySelect();
		public void onPointerSelect();
		public abstract boolean getIsDown();
	}

	/**
	 * Receives pointer events, unlike UaInputMechanism.GestureInputListener.
	 */
	public interface GestureInputListener {
		/**
		 * Handles pointer input.
		 *
		 * @param pointerEvent The pointer event that occurred
		 * @param twoWay If true, the return result matters
		 * @param absContentX The absolute horizontal x position
		 * @param absContentY The absolute vertical y position
		 * @param currentTimeMs Time of the input event in milliseconds
		 * @return True if the listener consumed this event
		 */
		public boolean handlePointer(int pointerEvent, boolean twoWay, int absContentX, int absContentY, long currentTimeMs);
	}

	public interface KeyboardInputListener {
		public void handleKeyDown(KeyCode keyCode);
		public void handleKeyUp(KeyCode keyCode);
	}

	/**
	 * equals takes a KeyCode and does not override equals(Object), and hashCode is not overridden.
	 * Hash collections and Object-typed comparisons therefore use identity. Passing null to equals
	 * throws NullPointerException.
	 */
	public static class KeyCode {
		private int id;

		public KeyCode(int id) {
			super();
			this.id = id;
		}

		public int getChar() {
			return id;
		}

		public boolean equals(KeyCode other) {
			return other.id == this.id;
		}
	}
}
