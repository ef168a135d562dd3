package com.raltelin.up.ua.android.platform.ll3d;

import android.graphics.Bitmap;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTexture;

/**
 * Texture holding a copy of the bitmap it was made from, so the drawable that made it can go on
 * drawing or be disposed.
 */
public final class AndroidLl3dTexture implements Ll3dTexture {
	private final Bitmap bitmap;

	public AndroidLl3dTexture(final Bitmap bitmap) {
		if(bitmap == null) throw new IllegalArgumentException();
		this.bitmap = bitmap.copy(bitmap.getConfig(), false);
	}

	/**
	 * The bitmap that AndroidLl3dContext uploads to GL.
	 */
	public Bitmap getBitmap() { return this.bitmap; }

	@Override public int getWidth() { return this.bitmap.getWidth(); }
	@Override public int getHeight() { return this.bitmap.getHeight(); }

	@Override
	public void dispose() {
		if(!this.bitmap.isRecycled()) {
			this.bitmap.recycle();
		}
	}

	/**
	 * ARGB colours of the region, row by row.
	 */
	@Override
	public int[] getPixels(final int x, final int y, final int width, final int height) {
		final int[] pixels = new int[width * height];
		this.bitmap.getPixels(pixels, 0, width, x, y, width, height);
		return pixels;
	}
}
