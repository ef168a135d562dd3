package com.raltelin.up.ua.common.platform.llui;

/**
 * Touch events use 0 to 8 and mouse events 10 to 17. UaInputUtils and UaPointerInputUtils test
 * these ranges with literal numbers, so changing a value means changing those checks too.
 */
public interface UaInputMechanism {
	/** The first touch event constant, defined for loop bounding */
	public static final int TOUCH__FIRST_EVENT_CONSTANT = 0;

	/** Indicates the user cancelled a touch event in progress */
	public static final int TOUCH__CANCEL = 0;

	/** Indicates the user pressed on an arbitrary location in the viewport */
	public static final int TOUCH__DOWN = 1;

	/** Indicates the user released a press on an arbitrary location in the viewport */
	public static final int TOUCH__UP = 2;

	/** Indicates the user moved an arbitrary distance without releasing */
	public static final int TOUCH__MOVE = 3;

	/** Indicates the user pressed and released once */
	public static final int TOUCH__TAP = 4;

	/** Indicates the user pressed and released twice in succession */
	public static final int TOUCH__DOUBLE_TAP = 5;

	/**
	 * Pinch events have no pointer equivalent: convertToPointerEvent maps 6, 7 and 8 to -1.
	 */
	public static final int TOUCH__PINCH_START = 6;

	/** Indicates an ongoing two-pointer movement has changed the scale */
	public static final int TOUCH__PINCH_CHANGE = 7;

	/**
	 * Must stay equal to TOUCH__LAST_EVENT_CONSTANT.
	 */
	public static final int TOUCH__PINCH_END = 8;

	/** The last touch event constant, defined for loop bounding */
	public static final int TOUCH__LAST_EVENT_CONSTANT = 8;

	/** The first mouse event constant, defined for loop bounding */
	public static final int MOUSE__FIRST_EVENT_CONSTANT = 10;

	/** Indicates the user has canceled any activity in progress with the mouse button(s) */
	public static final int MOUSE__CANCEL = 10;

	/** Indicates the user has pressed any mouse button */
	public static final int MOUSE__DOWN = 11;

	/** Indicates the user has released the mouse button(s) */
	public static final int MOUSE__UP = 12;

	/** Indicates the user has moved the mouse */
	public static final int MOUSE__MOVE = 13;

	/** Indicates the mouse moved into a location occupied by a control */
	public static final int MOUSE__OVER = 14;

	/** Indicates the mouse moved out of a location occupied by a control */
	public static final int MOUSE__OUT = 15;

	/** Indicates the user has pressed *and* released a mouse button once */
	public static final int MOUSE__CLICK = 16;

	/** Indicates the user has clicked twice in succession */
	public static final int MOUSE__DOUBLE_CLICK = 17;

	/** The last mouse event constant, defined for loop bounding */
	public static final int MOUSE__LAST_EVENT_CONSTANT = 17;

	/**
	 * A different type from UaInputUtils.TouchInputListener despite the shared name. The two are
	 * not interchangeable.
	 */
	public interface TouchInputListener {
		public void handleTouchEvent(int touchEvent, int absContentX0, int absContentY0, int pointerId, int dragPercInc, long currentTimeMs);
		public void handleTouchEvent(int touchEvent, int absContentX0, int absContentY0, long currentTimeMs);
	}

	public interface MouseInputListener {
		public void handleMouseEvent(int mouseEvent, int absContentX0, int absContentY0, long currentTimeMs);
	}

	/**
	 * Same name as UaInputUtils.GestureInputListener, which takes pointer events instead.
	 */
	public interface GestureInputListener {
		public void handleGestureEvent(int gestureEvent, int absContentX0, int absContentY0, int dragPercXInc, int dragPercYInc, long currentTimeMs);
		public void handleGestureEvent(int gestureEvent, int absContentX0, int absContentY0, long currentTimeMs);
	}

	public interface FiveWayNavInputListener {
		public void handleSelection();
		public void handleNavigation(int dragPercXInc, int dragPercYInc);
	}

	/**
	 * Key codes match by id only through KeyCode.equals(KeyCode).
	 */
	public interface KeyInputListener {
		public void handleKeyDown(UaInputUtils.KeyCode keyCode);
		public void handleKeyUp(UaInputUtils.KeyCode keyCode);
	}
}
