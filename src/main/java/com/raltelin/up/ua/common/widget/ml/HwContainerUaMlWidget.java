/*
 * Heavyweight container backed by a platform container from the toolkit. It installs a painter
 * that calls back into this middle-level container's paint, and registers an input listener for
 * each input kind the platform container reports. Scrolling, content size, menus, invalidation and
 * disposal are forwarded to the platform container. Frames are shifted into the coordinates of the
 * nearest heavyweight ancestor through HwUaMlWidget.getHwOffset.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;

public final class HwContainerUaMlWidget extends ContainerUaMlWidget implements UaMlWidget.Heavyweight {

    private final ContainerUaLlWidget containerUaLlWidget;

    public HwContainerUaMlWidget(final ContainerUaMlWidget parentIfAny, final String label, final boolean isTiled, final UaLlWidgetToolkit llWidgetToolkit) {

        super(parentIfAny, label, llWidgetToolkit);

        // Nesting depth of this container, counting itself
        int length = 1;
        // Walks parent links to the root, counting every ContainerUaMlWidget, lightweight ones
        // included. A root container gets 1, its child 2 and a grandchild 3.
        ContainerUaMlWidget container = parentIfAny;
        while (container != null) {
            container = container.parentIfAny;
            length++;
        }

        containerUaLlWidget = llWidgetToolkit.createContainer(label, length, isTiled);
        // The painter hands each low-level paint request, with its dirty rectangle, to this
        // widget's middle-level paint.
        containerUaLlWidget.setPainter(new LowLevelUiPlatformRenderer());

        // Runs only after the platform container exists, because setup queries its input
        // capabilities.
        setupLowLevelInputListeners();
    }

    public final ContainerUaLlWidget getLlContainerWidget() {
        return containerUaLlWidget;
    }

    public final UaLlWidget getLlWidget() {
        return containerUaLlWidget;
    }

    public final void showMenu(final Action[] actions) {
        containerUaLlWidget.showMenu(actions);
    }


    public void invalidate(final int x, final int y, final int width, final int height) {
        containerUaLlWidget.invalidate(x, y, width, height);
    }

    public void dispose() {

        containerUaLlWidget.dispose();
    }

    /**
     * Forwards this call to the matching method call
     *
     * @see ContainerUaLlWidget#getIsVerticallyScrollable
     */
    public final boolean getIsVerticallyScrollable() {
        return containerUaLlWidget.getIsVerticallyScrollable();
    }

    /**
     * Forwards this call to the matching method call
     *
     * @see ContainerUaLlWidget#setIsVerticallyScrollable
     */
    public final void setIsVerticallyScrollable(final boolean isScrollable) {
        containerUaLlWidget.setIsVerticallyScrollable(isScrollable);
    }

    /**
     * Forwards this call to the matching method call
     *
     * @see ContainerUaLlWidget#getIsHorizontallyScrollable
     */
    public final boolean getIsHorizontallyScrollable() {
        return containerUaLlWidget.getIsHorizontallyScrollable();
    }

    /**
     * Forwards this call to the matching method call
     *
     * @see ContainerUaLlWidget#setIsHorizontallyScrollable
     */
    public final void setIsHorizontallyScrollable(final boolean isScrollable) {
        containerUaLlWidget.setIsHorizontallyScrollable(isScrollable);
    }

    /**
     * Forwards this call to the matching method call
     *
     * @see ContainerUaLlWidget#setContentSize
     */
    public final void setContentSize(final int contentWidth, final int heightContentSoFar) {
        containerUaLlWidget.setContentSize(contentWidth, heightContentSoFar);
    }

    /**
     * Forwards this call to the matching method call
     *
     * @see ContainerUaLlWidget#setScrollOffset
     */
    public final void setScrollOffset(final int x, final int y) {
        containerUaLlWidget.setScrollOffset(x, y);
    }

    /**
     * Forwards this call to the matching method call
     *
     * @see ContainerUaLlWidget#setScrollListener
     */
    public final void setScrollListener(ContainerUaLlWidget.ScrollListener scrollListener) {
        containerUaLlWidget.setScrollListener(scrollListener);
    }

    /**
     * Forwards this call to the matching method call
     *
     * @see ContainerUaLlWidget#getScrollX
     */
    public final int getScrollX() {
        return containerUaLlWidget.getScrollX();
    }

    /**
     * Forwards this call to the matching method call
     *
     * @see ContainerUaLlWidget#getScrollY
     */
    public final int getScrollY() {
        return containerUaLlWidget.getScrollY();
    }

    /**
     * Sets the scroll offset so that the container is scrolled to its home position.
     */
    public final void scrollHome() {
        setScrollOffset(0, 0);
    }

    protected void setFrameSub(final int x, final int y, final int width, final int height) {
        // Uses the parent's offset, not this widget's: getHwOffset stops at heavyweight containers
        // and returns 0,0. A container directly under a heavyweight parent keeps x,y unchanged,
        // while one under a lightweight container at 10,20 is placed at x+10, y+20.
        final int[] hwOffsets = HwUaMlWidget.getHwOffset(parentIfAny);

        containerUaLlWidget.setFrame(hwOffsets[0] + x, hwOffsets[1] + y, width, height);
    }


    private final void setupLowLevelInputListeners() {
        // Fetched up front but used only if the platform container reports gesture input.
        final ContainerUaMlWidget.GestureInputListener gestureInputListener = getContainerGestureListener();

        // Each listener is installed only when the platform container reports that input kind. The
        // five-way and key listeners are new instances of the base class's inner types for each
        // container.
        if (containerUaLlWidget.getHasFiveWayInput()) {
            containerUaLlWidget.setFiveWayListener(new ContainerUaMlWidget.FiveWayNavListener());
        }

        if (containerUaLlWidget.getHasKeyInput()) {
            containerUaLlWidget.setKeyListener(new ContainerUaMlWidget.KeyInputListener());
        }

        if (containerUaLlWidget.getHasTouchInput()) {
            containerUaLlWidget.setTouchListener(new TouchInputListener());
        }

        if (containerUaLlWidget.getHasGestureInput()) {
            // Wraps the base class's gesture listener so low-level event codes are converted to
            // pointer events before they reach it.
            containerUaLlWidget.setGestureListener(new GestureInputListener(gestureInputListener));
        }
    }

    /**
     * Painter that the platform container calls. Any exception from the middle-level paint is
     * logged as a warning and not rethrown, so it does not escape into the platform's paint call.
     */
    private final class LowLevelUiPlatformRenderer implements UaLlUiPlatform.Painter {

        private LowLevelUiPlatformRenderer() {
        }

        public final void paint(final UaGraphicsContext graphicsContext, final int x2, final int y2, final int width2, final int height2) {
            try {
                HwContainerUaMlWidget.this.paint(graphicsContext, x2, y2, width2, height2);
            } catch (final Exception e) {
                Log.warn("Failed to paint middle level component (" + this + ").", e);
            }
        }

        public String toString() {
            return "[Renderer for HwContainerUaMlWidget]";
        }
    }

    /**
     * Adapts platform mouse events to a middle-level pointer listener by converting the event type
     * code. setupLowLevelInputListeners does not install it.
     */
    protected final class MouseInputListener implements UaInputMechanism.MouseInputListener {

        private final ContainerUaMlWidget.PointerInputListener pointerListener;

        public MouseInputListener(ContainerUaMlWidget.PointerInputListener pointerListener) {
            // Rejecting null here means a missing listener surfaces at construction rather than on
            // the first event.
            if (pointerListener == null) {
                throw new IllegalArgumentException();
            }

            this.pointerListener = pointerListener;
        }

        public void handleMouseEvent(int lowLevelEventType, int x2, int y2, long timestampMs) {
            pointerListener.handlePointerEvent(UaInputUtils.convertToPointerEvent(lowLevelEventType), x2, y2, timestampMs);
        }

    }

    protected final class GestureInputListener implements UaInputMechanism.GestureInputListener {

        private final ContainerUaMlWidget.GestureInputListener pointerListener;

        /**
         * Rejects a null target at construction, like MouseInputListener.
         */
        public GestureInputListener(ContainerUaMlWidget.GestureInputListener pointerListener) {
            if (pointerListener == null) {
                throw new IllegalArgumentException();
            }

            this.pointerListener = pointerListener;
        }

        /**
         * Single-point gestures keep their coordinates and timestamp, and only the event type is
         * converted.
         */
        public void handleGestureEvent(int lowLevelEventType, int x2, int y2, long timestampMs) {
            pointerListener.handlePointerEvent(UaInputUtils.convertToPointerEvent(lowLevelEventType), x2, y2, timestampMs);
        }

        public void handleGestureEvent(int eventType, int x2, int y2, int x3, int y3, long timestampMs) {

        }
    }

    /**
     * Looks up the base class's touch listener on each event and passes the raw event type
     * together with the current enablement. The two-point variant forwards only the first point.
     */
    protected final class TouchInputListener implements UaInputMechanism.TouchInputListener {

        public void handleTouchEvent(int lowLevelEventType, int x2, int y2, long timestampMs) {
            getContainerTouchListener().handleTouch(lowLevelEventType, getEnablement(), x2, y2, timestampMs);
        }

        public void handleTouchEvent(int lowLevelEventType, int x2, int y2, int x3, int y3, long timestampMs) {
            getContainerTouchListener().handleTouch(lowLevelEventType, getEnablement(), x2, y2, timestampMs);
        }
    }


}
