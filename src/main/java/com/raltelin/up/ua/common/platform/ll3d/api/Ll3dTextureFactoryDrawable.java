package com.raltelin.up.ua.common.platform.ll3d.api;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

/**
 * This interface represents a platform dependent drawable to create a texture which can be modified using methods from
 * {@link com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform}.
 * 
 * 
 */
public interface Ll3dTextureFactoryDrawable
{

	/**
	 * Returns the drawable for this texture factory.
	 * 
	 * @return the drawable for this texture factory
	 */
	public UaGraphicsContext getDrawable();

	/**
	 * Creates a new UGW texture from the data on this drawable.
	 * 
	 * @return the new Ll3dTexture from the data on this drawable
	 */
	public Ll3dTexture createTexture();

	/**
	 * Disposes of this drawable and the underlying platform resources.
	 */
	public void dispose();

}
