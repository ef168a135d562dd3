/*
 * Canvas whose drawing is handed to an optional painter and whose size is only recorded: setSize
 * stores the values that getWidth and getHeight report, without repainting.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaCanvas;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

public final class UaMlCanvas implements UaCanvas {

    private UaLlUiPlatform.Painter painterIfAny;

    /**
     * Zero until setSize is first called.
     */
    private int height;

    private int width;

    public void paint(UaGraphicsContext graphicsContext, int requestedX, int requestedY, int requestedWidth, int requestedHeight) {
        // With no painter set, paint draws nothing; the requested region is passed to the painter
        // unchanged.
        if (this.painterIfAny != null) {
            this.painterIfAny.paint(graphicsContext, requestedX, requestedY, requestedWidth, requestedHeight);
        }
    }

    public void setPainter(UaLlUiPlatform.Painter painter) {
        this.painterIfAny = painter;
    }

    public void setSize(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
    }

    /** @see com.raltelin.up.ua.common.platform.llui.UaCanvas#getWidth() */
    public int getWidth() {
        return this.width;
    }

    /** @see com.raltelin.up.ua.common.platform.llui.UaCanvas#getHeight() */
    public int getHeight() {
        return this.height;
    }
}
