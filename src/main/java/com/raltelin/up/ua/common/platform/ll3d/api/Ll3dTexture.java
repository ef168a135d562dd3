package com.raltelin.up.ua.common.platform.ll3d.api;

/**
 * This interface represents a facade (Facade Pattern) to a platform specific texture implementation.
 * 
 */
public interface Ll3dTexture
{

	/**
	 * Returns the width of this texture.
	 * 
	 * @return the width of this texture.
	 */
	int getWidth();

	/**
	 * Returns the height of this texture.
	 * 
	 * @return the height of this texture.
	 */
	int getHeight();

	/**
	 * Disposes of this texture, causing it to free any resources it may have allocated, which can be called either
	 * manually or in a finalize method.
	 */
	void dispose();

	/**
	 * Returns the pixels in this textures. The return formatted is undefined and platform dependent.
	 * 
	 * @param x starting x pixel to retrieve colours.
	 * @param y starting y pixel to retrieve colours.
	 * @param width width extent (x + width) to retrieve colours.
	 * @param height height extent (y + height) to retrieve colours.
	 * @return array of ints representing the colours of the texture.
	 */
	public int[] getPixels(int x, int y, int width, int height);

}
