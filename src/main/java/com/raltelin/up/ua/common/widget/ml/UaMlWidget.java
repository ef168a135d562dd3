package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.hl.UaAnimator;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;

public interface UaMlWidget {

    boolean getEnablement();

    void setEnablement(boolean isEnabled);

    /**
     * Set position and dimensions (in pixels) of this widget. (<code>[0, 0, 1, 1]</code> means a single pixel at the
     * top, left of the display.)
     */
    void setFrame(int x, int y, int width, int height);

    /** Sets the {@link UaLlUiPlatform.Painter} that this widget should use for custom painting operations. */
    void setPainter(UaLlUiPlatform.Painter painter);

    /** Scrolls this container up/down if it is the parent of the widget needing to be scrolled to view. */
    void scrollToView();

    int getX();

    int getY();

    int getWidth();

    int getHeight();

    /**
     * May return null when no listener is set; DefaultTapAnimationHighlighter checks for that
     * case.
     */
    UaInputUtils.TouchInputListener getTouchListenerIfAny();

    void setTouchListener(UaInputUtils.TouchInputListener panGestureHandler);

    /** Sets a handler for generic pointer selection events. */
    void setSelectionHandler(UaInputUtils.SelectionHandler handler);

    UaInputUtils.SelectionHandler getSelectionHandlerIfAny();

    /**
     * Also takes a highlighter that drives the pressed look for the duration it reports.
     */
    void setSelectionHandler(UaInputUtils.SelectionHandler selectionHandler, UaMlWidget.TapAnimationHighlighter tapAnimationHighlighter);

    UaInputUtils.KeyboardInputListener getKeyHandlerIfAny();

    void setKeyHandler(UaInputUtils.KeyboardInputListener keyboardHandler);

    UaInputMechanism.FiveWayNavInputListener getFiveWayNavHandlerIfAny();

    void setFiveWayNavHandler(UaInputMechanism.FiveWayNavInputListener fiveWayNavHandler);

    UaInputUtils.GestureInputListener getGestureHandlerIfAny();

    void setGestureHandler(UaInputUtils.GestureInputListener gestureHandler);

    /** May be called on any thread. Repaints this widget sometime in the near future. */
    void invalidate();

    /** May be called on any thread. Repaints the given portion of this widget sometime in the near future. */
    void invalidate(int frameX, int frameY, int frameWidth, int frameHeight);

    /** Paint this widget. This method shall be called only from the UI thread. */
    void paint(UaGraphicsContext graphicsContext, int frameX, int frameY, int frameWidth, int frameHeight);

    /**
     * A composite interface that all widgets with heavyweight implementations must implement in order to function
     * properly.
     */
    static interface Heavyweight extends UaMlWidget {

        /**
         * Heavyweight widgets wrap a low-level widget, which getLlWidget exposes, and must be
         * disposed.
         */
        void dispose();

        UaLlWidget getLlWidget();
    }

    /**
     * A composite interface that all widgets with lightweight implementations must implement in order to function
     * properly.
     */
    static interface Lightweight extends UaMlWidget {
    }

    /**
     * Can be used to drive animated highlighting (as in the case of a tap) of a widget, which would appear to users as
     * a transient change in the widget's appearance, derived from the user's selection of that widget.
     */
    public abstract class TapAnimationHighlighter {

        /**
         * Length of the tap highlight in milliseconds; the no-argument constructor uses 150.
         */
        private final long tapAnimationMillis;

        public TapAnimationHighlighter(long tapAnimationMillis) {
            this.tapAnimationMillis = tapAnimationMillis;
        }

        public TapAnimationHighlighter() {
            this(150);
        }

        public final long getTapAnimationMillis() {
            return tapAnimationMillis;
        }

        /**
         * Shall be called by an instance of this class in response to the need for selection highlighting to begin ({@code true}) or end ({@code false}).
         */
        public abstract void setIsHighlighted(boolean isHighlighted, int pressX, int pressY);
    }

    /**
     * Turns highlight start and end into onDown and onUp on the widget's selection handler,
     * passing the press position. The handler is looked up on every call, so one set later still
     * gets events. Without a handler, nothing happens.
     */
    public final class DefaultTapAnimationHighlighter extends TapAnimationHighlighter {

        private UaMlWidget widget;

        public DefaultTapAnimationHighlighter(UaMlWidget widget) {
            // Same 150 ms as the base no-argument constructor; keep the two equal if either
            // changes.
            super(150);
            this.widget = widget;
        }

        public void setIsHighlighted(boolean isHighlighted, int pressX, int pressY) {
            UaInputUtils.SelectionHandler tapHandler = this.widget.getSelectionHandlerIfAny();
            if (tapHandler != null) {
                if (isHighlighted) {
                    tapHandler.onDown(pressX, pressY);
                } else {
                    tapHandler.onUp(pressX, pressY);
                }
            }
        }
    }

    /**
     * The completion listener is reported together with the animation; when it runs depends on the
     * implementation.
     */
    void addMlWidgetAnimation(UaAnimator.Animation animation, UaAnimator.CompletionListener completionListener);
}
