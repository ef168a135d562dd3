/*
 * Lightweight container with no platform widget of its own. It shares the platform container of
 * its nearest heavyweight ancestor and passes invalidation to its parent in the parent's
 * coordinates. On a frame change it re-applies each child's frame, so heavyweight descendants
 * recompute their platform positions.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;

import java.util.Enumeration;

public final class LwContainerUaMlWidget extends ContainerUaMlWidget implements UaMlWidget.Lightweight {

    private final ContainerUaLlWidget llContainerWidget;

    public LwContainerUaMlWidget(final ContainerUaMlWidget parentIfAny, final UaLlWidgetToolkit llWidgetToolkit) {
        super(parentIfAny, "LwContainer", llWidgetToolkit);

        // An ancestor platform container must exist at construction, otherwise the constructor
        // throws, so a lightweight container cannot be a root.
        llContainerWidget = getLlContainerWidgetIfAny();

        if (llContainerWidget == null) {
            throw new IllegalArgumentException("Container has no ancestor platform container.");
        }
    }

    public ContainerUaLlWidget getLlContainerWidget() {
        return llContainerWidget;
    }

    public final void invalidate(final int x, final int y, final int width, final int height) {
        if (parentIfAny != null) {
            // Shifts the rectangle by this container's origin; with no parent the request is
            // dropped.
            parentIfAny.invalidate(getX() + x, getY() + y, width, height);
        }
    }

    private ContainerUaLlWidget getLlContainerWidgetIfAny() {
        // Steps to the parent before testing, so the widget itself is never checked.
        ContainerUaMlWidget container = this;
        while (container != null) {
            container = container.parentIfAny;
            if (container instanceof HwContainerUaMlWidget) {
                return ((HwContainerUaMlWidget) container).getLlContainerWidget();
            }
        }
        return null;
    }

    protected final void setFrameSub(final int x, final int y, final int width, final int height) {
        final Enumeration childEnum = getChildEnumeration();

        while (childEnum.hasMoreElements()) {
            final UaMlWidget child = (UaMlWidget) childEnum.nextElement();
            // Re-applying an unchanged frame lets heavyweight children recompute their platform
            // position. getHwOffset adds this container's new x,y, so moving it from 0,0 to 10,20
            // shifts a heavyweight child at 5,5 to 15,25.
            child.setFrame(child.getX(), child.getY(), child.getWidth(), child.getHeight());
        }
    }
}
