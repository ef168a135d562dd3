/*
 * Heavyweight widget around a low-level 3D widget from the toolkit. It passes the renderer and
 * render requests to that widget and also serves as an input source, reporting the 3D widget's own
 * input capabilities and installing listeners on it. Dispose, invalidate, enablement and frame
 * changes reach the 3D widget through HwUaMlWidget via getLlWidget.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dRenderer;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaInputSource;
import com.raltelin.up.ua.common.widget.ll.Ll3dWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;

public final class Ml3dWidget extends HwUaMlWidget implements UaInputSource {

    private final Ll3dWidget ll3dWidget;

    Ml3dWidget(final ContainerUaMlWidget parentContainer, final UaLlWidgetToolkit llWidgetToolkit) {

        super(parentContainer);

        // Unlike EnumUaMlWidget, no initial frame is set here.
        ll3dWidget = llWidgetToolkit.createLl3d();
    }

    public void setRenderer(final Ll3dRenderer renderer) {
        ll3dWidget.setRenderer(renderer);
    }

    public UaLlWidget getLlWidget() {
        return ll3dWidget;
    }

    public void requestRender() {
        ll3dWidget.requestRender();
    }

    /**
     * Capabilities come from the 3D widget itself, not from the parent as in LwUaMlWidget.
     */
    public boolean getHasTouchInput() {
        return ll3dWidget.getHasTouchInput();
    }

    public boolean getHasGestureInput() {
        return ll3dWidget.getHasGestureInput();
    }

    public boolean getHasMouseInput() {
        return ll3dWidget.getHasMouseInput();
    }

    public boolean getHasFiveWayInput() {
        return ll3dWidget.getHasFiveWayInput();
    }

    public boolean getHasKeyInput() {
        return ll3dWidget.getHasKeyInput();
    }

    /**
     * Listeners are handed to the platform widget as given, without the event type conversion that
     * HwContainerUaMlWidget's wrappers apply.
     */
    public void setGestureListener(final UaInputMechanism.GestureInputListener gestureListener) {
        ll3dWidget.setGestureListener(gestureListener);
    }

    public void setMouseListener(final UaInputMechanism.MouseInputListener mouseListener) {
        ll3dWidget.setMouseListener(mouseListener);
    }

    public void setFiveWayListener(final UaInputMechanism.FiveWayNavInputListener fiveWayListener) {
        ll3dWidget.setFiveWayListener(fiveWayListener);
    }

    public void setKeyListener(final UaInputMechanism.KeyInputListener keyListener) {
        ll3dWidget.setKeyListener(keyListener);
    }

    public void setTouchListener(final UaInputMechanism.TouchInputListener touchListener) {
        ll3dWidget.setTouchListener(touchListener);
    }
}
