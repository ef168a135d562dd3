/*
 * Supplies 3D texture drawables of a given pixel size, along with a byte buffer factory, to widget
 * code.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureFactoryDrawable;

public interface Ll3dFactoryProvider {
    public Ll3dTextureFactoryDrawable createLl3dTextureFactoryDrawable(int width, int height);
    public Ll3dByteBufferFactory getByteBufferFactory();
}
