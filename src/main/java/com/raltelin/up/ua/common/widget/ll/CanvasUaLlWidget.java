package com.raltelin.up.ua.common.widget.ll;

import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

/**
 * Interface to a "canvas" display area. Can be used to implement lower level (UA generated) display stuff.
 */
public interface CanvasUaLlWidget extends UaLlWidget {
    /**
     * Sets the painter that will manage this canvas.
     */
    public void setPainter(UaLlUiPlatform.Painter painter);

}
