/*
 * Supplies the Android implementations of the 3D byte-buffer and texture-drawable factories. The
 * stateless byte-buffer factory is shared by all providers, while every texture-drawable request
 * builds a new drawable bound to the application given at construction.
 */
package com.raltelin.up.ua.android.platform.ll3d;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureFactoryDrawable;
import com.raltelin.up.ua.common.widget.hl.Ll3dFactoryProvider;

public final class AndroidLl3dFactoryProvider implements Ll3dFactoryProvider {
	private static final AndroidByteBufferFactory byteBufferFactory = new AndroidByteBufferFactory();
	private final AbstractMainApplication application;

	public AndroidLl3dFactoryProvider(final AbstractMainApplication application) { this.application = application; }

	@Override public Ll3dByteBufferFactory getByteBufferFactory() { return byteBufferFactory; }

	/**
	 * Width and height must be powers of two; the drawable constructor rejects other sizes.
	 */
	@Override public Ll3dTextureFactoryDrawable createLl3dTextureFactoryDrawable(final int width, final int height) {
		return new AndroidLl3dTextureFactoryDrawable(this.application, width, height);
	}
}
