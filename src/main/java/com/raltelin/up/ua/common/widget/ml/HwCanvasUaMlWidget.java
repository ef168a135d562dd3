/*
 * Heavyweight middle-level canvas that creates a low-level canvas through the toolkit and passes
 * the painter, which may be null, straight to it.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.ll.CanvasUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;

public final class HwCanvasUaMlWidget extends HwUaMlWidget implements CanvasUaMlWidget {

    private final CanvasUaLlWidget canvasUaLlWidget;

    HwCanvasUaMlWidget(final ContainerUaMlWidget parentContainer, final UaLlWidgetToolkit llWidgetToolkit) {
        super(parentContainer);

        canvasUaLlWidget = llWidgetToolkit.createCanvas();

    }

    public void setPainter(final UaLlUiPlatform.Painter painterIfAny) {
        canvasUaLlWidget.setPainter(painterIfAny);
    }

    /**
     * The base class uses this to route dispose, invalidate, enablement and frame changes to the
     * canvas.
     */
    public UaLlWidget getLlWidget() {
        return canvasUaLlWidget;
    }
}
