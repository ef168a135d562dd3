/*
 * Gives callers an off-screen ARGB bitmap to draw on through the platform graphics context, and
 * turns that bitmap into a texture. The constructor points the drawable at a Canvas over the
 * bitmap, so anything drawn through getDrawable changes the pixels that createTexture passes on.
 * The same bitmap is handed to each texture, and dispose recycles it.
 */
package com.raltelin.up.ua.android.platform.ll3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.AndroidUaLlUiPlatform;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTexture;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureFactoryDrawable;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

public final class AndroidLl3dTextureFactoryDrawable implements Ll3dTextureFactoryDrawable {
	private final Bitmap bitmap;
	private final AndroidUaLlUiPlatform.AndroidDrawable drawable;

	public AndroidLl3dTextureFactoryDrawable(final AbstractMainApplication context, final int width, final int height) {
		// (n - 1) & n is zero for powers of two and for zero, so zero is checked separately; for
		// example 64 passes since 63 & 64 = 0, while 48 fails since 47 & 48 = 32.
		if(((width - 1) & width) != 0 || ((height - 1) & height) != 0 || width == 0 || height == 0 || context == null) throw new IllegalArgumentException();

		this.drawable = new AndroidUaLlUiPlatform.AndroidDrawable.Default(width, height, context);
		this.drawable.setUsesAlpha(true);

		this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Starts fully transparent, so areas never drawn stay transparent in the texture.
		this.bitmap.eraseColor(0x00000000);
		final Canvas canvas = new Canvas(this.bitmap);
		this.drawable.setDrawingCanvas(canvas);
	}

	@Override public Ll3dTexture createTexture() { return new AndroidLl3dTexture(this.bitmap); }
	@Override public UaGraphicsContext getDrawable() { return this.drawable; }

	@Override
	public void dispose() {
		// The guard lets dispose be called more than once without recycling twice.
		if(!this.bitmap.isRecycled()) {
			this.bitmap.recycle();
		}
	}
}
