/*
 * Wraps a canvas widget whose drawing, layout and input go to a client-supplied renderer and
 * listeners. When the widget is placed into a parent container, setOnScreen builds a
 * CanvasOnScreenComponent, which adds a lightweight canvas widget to that parent, makes this outer
 * widget its painter and passes on whatever listeners were already stored. Listener setters store
 * the listener and also forward it to any live component, so listeners may be set before or after
 * the widget goes on screen. Painting, invalidation and input-capability queries go through the
 * component only while it exists. Preferred height comes from asking the renderer to lay out, and
 * is cached per width.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputCapabilities;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.ClassUtil;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.LwUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

public final class CanvasUaHlWidget extends NotLabeledUaHlWidget implements UaLlUiPlatform.Painter, Toolkit.Canvas {

    /**
     * Set by setOnScreen and cleared by setOffScreenImpl; null means the widget is off screen, and
     * the outer methods then do nothing or report false.
     */
    private CanvasOnScreenComponent onScreenComponentIfAny;
    /**
     * Never handed to the component; it is read at each paint, layout and focus change, so a new
     * renderer takes effect on the next such call.
     */
    private Toolkit.CanvasRenderer rendererIfAny;
    /**
     * These four listeners are kept here so that a component created later by setOnScreen can be
     * wired to them in its constructor.
     */
    private UaInputUtils.TouchInputListener touchListenerIfAny;
    private UaInputUtils.KeyboardInputListener keyboardListenerIfAny;
    private UaInputUtils.GestureInputListener gestureListenerIfAny;
    private UaInputUtils.SelectionHandler selectionListenerIfAny;

    public CanvasUaHlWidget(Toolkit.WidgetSpec spec, UaTheme uaTheme) {
        super(spec, uaTheme);
    }

    /**
     * With true, the component drops its cached height and lays out again at its current width
     * before asking for a repaint.
     */
    public void invalidatePainting(boolean doInvalidateLayout) {
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.invalidatePainting(doInvalidateLayout);
        }
    }

    public void showMenu(Action[] actions) {
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.showMenu(actions);
        }
    }

    public void setRenderer(Toolkit.CanvasRenderer renderer) {
        rendererIfAny = renderer;
    }

    /**
     * The listener is stored first, so it survives the widget going off screen and back on;
     * forwarding only happens when a component is live.
     */
    public void setTouchListener(UaInputUtils.TouchInputListener listener) {
        touchListenerIfAny = listener;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setTouchListener(listener);
        }
    }

    public void setKeyboardListener(UaInputUtils.KeyboardInputListener listener) {
        keyboardListenerIfAny = listener;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setKeyboardListener(listener);
        }
    }

    public void setGestureListener(UaInputUtils.GestureInputListener listener) {
        gestureListenerIfAny = listener;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setGestureListener(listener);
        }
    }

    public void setSelectionListener(UaInputUtils.SelectionHandler listener) {
        selectionListenerIfAny = listener;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setSelectionListener(listener);
        }
    }

    //
    // UaInputCapabilities methods
    //

    public boolean getHasTouchInput() {
        // Each capability query reports false while off screen, since the answer comes from the
        // on-screen canvas widget.
        return (onScreenComponentIfAny != null)
            ? onScreenComponentIfAny.getHasTouchInput()
            : false;
    }

    public boolean getHasGestureInput() {
        return (onScreenComponentIfAny != null)
            ? onScreenComponentIfAny.getHasGestureInput()
            : false;
    }

    public boolean getHasMouseInput() {
        return (onScreenComponentIfAny != null)
            ? onScreenComponentIfAny.getHasMouseInput()
            : false;
    }

    public boolean getHasFiveWayInput() {
        return (onScreenComponentIfAny != null)
            ? onScreenComponentIfAny.getHasFiveWayInput()
            : false;
    }

    public boolean getHasKeyInput() {
        return (onScreenComponentIfAny != null)
            ? onScreenComponentIfAny.getHasKeyInput()
            : false;
    }

    /**
     * Menu actions come from the action provider whether or not the widget is on screen.
     */
    public void addActionsToList(UaMenuActionList actionList, Toolkit.Widget descendantWithFocus) {
        getActionProvider().addActionsToList(actionList, descendantWithFocus);
    }

    //
    // AbstractUaHlWidget protocol
    //

    protected WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget parentMlw) {
        // Each call makes a fresh component and replaces any earlier one; its constructor wires
        // the stored listeners and tells the renderer the canvas was cleared.
        onScreenComponentIfAny = new CanvasOnScreenComponent(parentMlw);
        return onScreenComponentIfAny;
    }

    public WidgetOnScreenComponent getOnScreenComponentIfAny() {
        return getOnScreenComponentIfAnyImpl();
    }

    /**
     * The canvas always reports itself as enabled.
     */
    protected boolean getEnablement() {
        return true;
    }

    //
    // UaLlUiPlatform.Painter methods
    //

    public void paint(
            UaGraphicsContext paintingContext, int x, int y, int w, int h)
    {
        // Drawing happens only when the widget is visible, a renderer is set and a component
        // exists; the renderer gets the same context and rectangle it was called with.
        if (getIsVisible()) {
            CanvasOnScreenComponent onScreenComponent = getOnScreenComponentIfAnyImpl();
            if ((rendererIfAny != null) &&
                    (onScreenComponent != null))
            {
                rendererIfAny.paint(paintingContext, x, y, w, h);
            }
        }
    }
    //
    // Private methods methods
    //

    private CanvasOnScreenComponent getOnScreenComponentIfAnyImpl() {
        return onScreenComponentIfAny;
    }

    //
    // Private classes
    //

    private final class CanvasOnScreenComponent extends NotLabeledUaHlWidget.NotLabeledOnScreenComponent
            implements UaInputCapabilities {

        /**
         * Created by the parent container in the constructor and used for framing, input wiring
         * and capability queries.
         */
        private final LwUaMlWidget canvasWidget;
        /**
         * -1 means no height has been computed yet, or the last one was discarded by
         * invalidatePainting.
         */
        private int preferredHeightIfComputed = -1;
        /**
         * Holds the width the renderer reported at its last layout, which may be smaller than the
         * width it was offered.
         */
        private int prevWidthUsedForLayoutIfAny = -1;

        CanvasOnScreenComponent(ContainerUaMlWidget parentMlw) {
            super(parentMlw);

            canvasWidget = parentMlw.addLwCanvasWidget();

            // Paint requests from the canvas widget come back to the outer widget's paint method.
            canvasWidget.setPainter(CanvasUaHlWidget.this);

            // Only listeners that are already set get installed; any listener that is null leaves
            // the canvas widget as it was built.
            if (keyboardListenerIfAny != null) canvasWidget.setKeyHandler(keyboardListenerIfAny);
            if (touchListenerIfAny != null) canvasWidget.setTouchListener(touchListenerIfAny);
            if (gestureListenerIfAny != null) canvasWidget.setGestureHandler(gestureListenerIfAny);
            if (selectionListenerIfAny != null) canvasWidget.setSelectionHandler(selectionListenerIfAny);

            // Starts the renderer in the unfocused state by sending it handleFocusLost, if a
            // renderer is set.
            setHasFocus(false);

            if (rendererIfAny != null) {
                rendererIfAny.handleCleared();
            }
        }

        //
        // UaInputCapabilities methods
        //

        public boolean getHasTouchInput() {
            return canvasWidget.getHasTouchInput();
        }

        public boolean getHasGestureInput() {
            return canvasWidget.getHasGestureInput();
        }

        public boolean getHasMouseInput() {
            return canvasWidget.getHasMouseInput();
        }

        public boolean getHasFiveWayInput() {
            return canvasWidget.getHasFiveWayInput();
        }

        public boolean getHasKeyInput() {
            return canvasWidget.getHasKeyInput();
        }

        void setSelectionListener(UaInputUtils.SelectionHandler listener) {
            canvasWidget.setSelectionHandler(listener);
        }

        void setGestureListener(UaInputUtils.GestureInputListener listener) {
            canvasWidget.setGestureHandler(listener);
        }

        void setKeyboardListener(UaInputUtils.KeyboardInputListener listener) {
            canvasWidget.setKeyHandler(listener);
        }

        void setTouchListener(UaInputUtils.TouchInputListener listener) {
            canvasWidget.setTouchListener(listener);
        }

        //
        // Protected methods
        //

        public int getPreferredWidth(int fittingWidth) {
            // A width of zero or less means no limit was given, so the device's maximum content
            // width is used; any positive width is returned unchanged, so the canvas takes all the
            // width it is offered.
            if (fittingWidth <= 0) {
                Device device = Platform.getInstance().getDevice();
                fittingWidth = device.getMaxContentWidth();
            }
            return fittingWidth;
        }

        public int getPreferredHeight(int fittingWidth, int fittingHeight) {
            // The fitting height is ignored; the renderer lays out with an unbounded height and
            // decides the height itself.
            return performLayout(fittingWidth);
        }

        protected final UaMlWidget getMlWidget() {
            return canvasWidget;
        }

        protected final void layout() {
            // Copies the bounds the high-level layout gave this component onto the canvas widget.
            canvasWidget.setFrame(getX(), getY(), getWidth(), getHeight());
        }

        protected final String toString(String indent) {
            StringBuffer sb = new StringBuffer();
            sb.append(indent).append(boundsToString()).append(" ");
            sb.append(ClassUtil.getSimpleName(getClass()));
            sb.append(" (\"").append(CanvasUaHlWidget.this.getLabelIfNonEmpty()).append("\")");
            return sb.toString();
        }

        //
        // Overrides
        //

        protected void setOffScreenImpl() {
            // Once this field is cleared, the outer setters only store listeners and the
            // capability queries return false until setOnScreen runs again.
            onScreenComponentIfAny = null;
        }

        protected void setHasFocus(boolean hasFocus) {
            // Focus changes reach the renderer only if one is set at that moment.
            if (rendererIfAny != null) {
                if (hasFocus) {
                    rendererIfAny.handleFocusReceived();
                } else {
                    rendererIfAny.handleFocusLost();
                }
            }
        }


        //
        // Private methods
        //

        private int performLayout(int fittingWidth) {
            int preferredHeight;
            // The cache is hit only when the fitting width equals the width the renderer reported.
            // For example, if fittingWidth 320 gives a reported extent of 300 by 100, then a later
            // call with 300 returns 100 from the cache, while another call with 320 lays out
            // again.
            if ((preferredHeightIfComputed >= 0) &&
                     (fittingWidth == prevWidthUsedForLayoutIfAny)) {
                preferredHeight = preferredHeightIfComputed;
            } else {
                if (rendererIfAny != null) {
                    LayoutCallbackImpl cb = new LayoutCallbackImpl();
                    rendererIfAny.performLayout(fittingWidth, Integer.MAX_VALUE, cb);
                    // The callback holds zero if the renderer never called setExtent, so the
                    // height then becomes 0.
                    preferredHeight = Math.max(cb.getHeight(), 0);
                    preferredHeightIfComputed = preferredHeight;
                    // The renderer might want less than the width we gave it.
                    // Keep track of the "real" width used.
                    prevWidthUsedForLayoutIfAny = Math.max(cb.getWidth(), 0);
                } else {
                    // With no renderer, the stored value is returned as is, which is -1 if it was
                    // never computed or was just cleared.
                    preferredHeight = preferredHeightIfComputed;
                }
            }

            return preferredHeight;
        }

        private void invalidatePainting(boolean doInvalidateLayout) {
            if (doInvalidateLayout) {
                preferredHeightIfComputed = -1;
                // The result is discarded here; the point is to refill the cache at the current
                // width so that later height queries at that width are answered without a new
                // layout.
                performLayout(getWidth());
            }

            // Asks for a repaint, which later reaches the outer paint method through the canvas
            // widget.
            invalidate();
        }

        //
        // Private classes
        //

        /**
         * Collects the extent reported by the renderer during layout,
         * clamping negative values to zero.
         */
        private final class LayoutCallbackImpl
            implements Toolkit.CanvasRenderer.LayoutCallback
        {
            /**
             * Both fields stay 0 unless the renderer calls setExtent during layout.
             */
            private int height = 0;
            private int width = 0;

            LayoutCallbackImpl() { }

            int getWidth() {
                return width;
            }

            int getHeight() {
                return height;
            }

            //
            // Toolkit.CanvasRenderer.LayoutCallback methods
            //

            public void setExtent(int w, int h) {
                width = (w < 0) ? 0 : w;
                height = (h < 0) ? 0 : h;
            }
        }
    }


}
