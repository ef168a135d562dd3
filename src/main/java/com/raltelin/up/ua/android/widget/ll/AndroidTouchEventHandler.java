package com.raltelin.up.ua.android.widget.ll;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;

/**
 * Turns the motion events of a view into the TOUCH__* codes of {@link UaInputMechanism}.
 * <p>
 * The touch listener gets the codes the way the 3D widget reports them: down, move, up and
 * cancel as they come, a tap after the up that ends it, a double tap on the second press, and the
 * pinch codes with the second pointer for two fingers.
 * <p>
 * The gesture listener's codes become pointer events, and pointer handlers select on a release
 * as well as on a tap. So there a tap takes the place of the up that ends it, and a double tap
 * takes the place of the second press, whose moves and release are not reported.
 */
public final class AndroidTouchEventHandler {

    private final GestureDetector gestureDetector;

    private UaInputMechanism.TouchInputListener touchListenerIfSet;
    private UaInputMechanism.GestureInputListener gestureListenerIfSet;

    /**
     * Set by the gesture detector while it handles the current event.
     */
    private boolean isTap;
    private boolean isDoubleTapStart;

    /**
     * True from the second press of a double tap until that finger is lifted.
     */
    private boolean isDoubleTapping;

    public AndroidTouchEventHandler(final Context context) {
        final GestureListener gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setOnDoubleTapListener(gestureListener);
    }

    public void setTouchInputListener(final UaInputMechanism.TouchInputListener touchInputListener) {
        touchListenerIfSet = touchInputListener;
    }

    public void setGestureInputListener(final UaInputMechanism.GestureInputListener gestureInputListener) {
        gestureListenerIfSet = gestureInputListener;
    }

    /**
     * @return true while a listener is set, so the view keeps getting the rest of the gesture.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        if (touchListenerIfSet == null && gestureListenerIfSet == null) {
            return false;
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Reported before the detector runs, which reports a double tap on the second press.
            isDoubleTapping = false;
            reportTouch(UaInputMechanism.TOUCH__DOWN, event);
        }

        isTap = false;
        isDoubleTapStart = false;
        gestureDetector.onTouchEvent(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isDoubleTapStart) {
                    isDoubleTapping = true;
                    reportTouch(UaInputMechanism.TOUCH__DOUBLE_TAP, event);
                    reportGesture(UaInputMechanism.TOUCH__DOUBLE_TAP, event);
                } else {
                    reportGesture(UaInputMechanism.TOUCH__DOWN, event);
                }
                break;

            case MotionEvent.ACTION_UP:
                reportTouch(UaInputMechanism.TOUCH__UP, event);
                if (isTap) {
                    reportTouch(UaInputMechanism.TOUCH__TAP, event);
                    reportGesture(UaInputMechanism.TOUCH__TAP, event);
                } else if (!isDoubleTapping) {
                    reportGesture(UaInputMechanism.TOUCH__UP, event);
                }
                isDoubleTapping = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    reportTouch(UaInputMechanism.TOUCH__MOVE, event);
                    if (!isDoubleTapping) {
                        reportGesture(UaInputMechanism.TOUCH__MOVE, event);
                    }
                } else {
                    // With more than two pointers only the first two are reported.
                    reportPinch(UaInputMechanism.TOUCH__PINCH_CHANGE, event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                isDoubleTapping = false;
                reportTouch(UaInputMechanism.TOUCH__CANCEL, event);
                reportGesture(UaInputMechanism.TOUCH__CANCEL, event);
                break;

            // A pinch starts and ends when exactly two pointers are down; a third is ignored.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    reportPinch(UaInputMechanism.TOUCH__PINCH_START, event);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    reportPinch(UaInputMechanism.TOUCH__PINCH_END, event);
                }
                break;

            default:
                break;
        }
        return true;
    }

    private void reportTouch(final int touchEvent, final MotionEvent event) {
        if (touchListenerIfSet != null) {
            touchListenerIfSet.handleTouchEvent(touchEvent, (int) event.getX(), (int) event.getY(), event.getEventTime());
        }
    }

    private void reportGesture(final int touchEvent, final MotionEvent event) {
        if (gestureListenerIfSet != null) {
            gestureListenerIfSet.handleGestureEvent(touchEvent, (int) event.getX(), (int) event.getY(), event.getEventTime());
        }
    }

    /**
     * Pinches go to the touch listener only, with the second pointer's position.
     */
    private void reportPinch(final int touchEvent, final MotionEvent event) {
        if (touchListenerIfSet != null) {
            touchListenerIfSet.handleTouchEvent(touchEvent, (int) event.getX(), (int) event.getY(),
                    (int) event.getX(1), (int) event.getY(1), event.getEventTime());
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(final MotionEvent event) {
            isTap = true;
            return false;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent event) {
            isDoubleTapStart = true;
            return false;
        }
    }
}
