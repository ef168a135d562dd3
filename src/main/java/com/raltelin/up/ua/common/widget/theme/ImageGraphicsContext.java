package com.raltelin.up.ua.common.widget.theme;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

/**
 * A drawable image and the interface that permits retrieval of its bytes.
 */
public interface ImageGraphicsContext {
    /**
     * The drawable to paint the image with.
     * 
     * @return the drawable.
     */
    UaGraphicsContext getDrawable();

    /**
     * The byte encoding of the image.
     * 
     * @return the image data.
     */
    byte[] getBytes();
}
