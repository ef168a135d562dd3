/*
 * Plain lightweight widget with no platform widget: its frame, enablement and paint hooks do
 * nothing. Invalidation goes to the parent shifted by this widget's origin. Each input capability
 * is taken from the parent, and is false when there is no parent.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputCapabilities;

public final class LwUaMlWidget extends AbstractUaMlWidget implements UaMlWidget.Lightweight, UaInputCapabilities {

    protected LwUaMlWidget(final ContainerUaMlWidget parentIfAny) {
        super(parentIfAny);
    }

    public final void invalidate(final int x, final int y, final int width, final int height) {
        if (parentIfAny != null) {
            // For example, invalidating 0,0,10,10 on a widget at 30,40 asks the parent to repaint
            // 30,40,10,10; without a parent nothing is invalidated.
            parentIfAny.invalidate(getX() + x, getY() + y, width, height);
        }
    }

    public boolean getHasTouchInput() {
        return (parentIfAny != null) ? parentIfAny.getHasTouchInput() : false;
    }

    public boolean getHasGestureInput() {
        return (parentIfAny != null) ? parentIfAny.getHasGestureInput() : false;
    }

    public boolean getHasMouseInput() {
        return (parentIfAny != null) ? parentIfAny.getHasMouseInput() : false;
    }

    public boolean getHasFiveWayInput() {
        return (parentIfAny != null) ? parentIfAny.getHasFiveWayInput() : false;
    }

    public boolean getHasKeyInput() {
        return (parentIfAny != null) ? parentIfAny.getHasKeyInput() : false;
    }

    protected final void setFrameSub(final int x, final int y, final int width, final int height) {
    }

    protected final void setEnablementSub(final boolean isEnabled) {
    }

    protected final void paintSub(final UaGraphicsContext graphicsContext, final int dirtyX, final int dirtyY, final int dirtyWidth, final int dirtyHeight) {

    }
}
