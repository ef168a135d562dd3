/*
 * Base for middle-level widgets backed by one platform widget, which each subclass supplies
 * through getLlWidget. Dispose, invalidate, enablement and frame changes are forwarded to that
 * widget, with frames shifted into the coordinate space of the nearest heavyweight container.
 * Painting is left to the platform widget.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;

public abstract class HwUaMlWidget extends AbstractUaMlWidget implements UaMlWidget.Heavyweight {

    HwUaMlWidget(final ContainerUaMlWidget parentIfAny) {
        super(parentIfAny);
    }

    public abstract UaLlWidget getLlWidget();

    public final void dispose() {
        getLlWidget().dispose();
    }

    public void invalidate(final int x2, final int y2, final int width2, final int height2) {
        getLlWidget().invalidate(x2, y2, width2, height2);
    }

    /**
     * @return 0: hwThisX, 1: hwThisY
     */
    public static final int[] getHwOffset(final AbstractUaMlWidget src) {
        // Sums the x,y of src and each lightweight ancestor up to, but not including, the first
        // HwContainerUaMlWidget or the root. A null or heavyweight src gives 0,0. For example, a
        // widget at 5,5 inside one at 10,20 inside a heavyweight container yields 15,25. Each call
        // returns a new array, so callers may add to it.
        if (src != null && !(src instanceof HwContainerUaMlWidget)) {
            int[] hwOffset;

            if (src.parentIfAny == null) {
                hwOffset = new int[]{src.getX(), src.getY()};
            } else {
                hwOffset = getHwOffset(src.parentIfAny);
                hwOffset[0] += src.getX();
                hwOffset[1] += src.getY();
            }

            return hwOffset;
        } else {
            return new int[2];
        }
    }

    protected final void setEnablementSub(final boolean isEnabled) {
        final UaLlWidget llWidget = getLlWidget();
        // Only platform widgets that implement Disableable receive the change; others are left as
        // they are.
        if (llWidget instanceof UaLlWidget.Disableable) {
            ((UaLlWidget.Disableable) llWidget).setEnablement(isEnabled);
        }
    }

    protected final void setFrameSub(final int x, final int y, final int width, final int height) {
        final int[] hwOffsets = getHwOffset(parentIfAny);

        getLlWidget().setFrame(hwOffsets[0] + x, hwOffsets[1] + y, width, height);
    }

    protected final void paintSub(final UaGraphicsContext graphicsContext, final int dirtyX, final int dirtyY, final int dirtyWidth, final int dirtyHeight) {
        // Not forwarded: the low-level widget paints itself.
    }
}
