package com.raltelin.up.ua.common.platform.ll3d.api;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.llui.UaInputSource;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

/**
 * This interface represents a canvas used by the 3D interface.
 * 
 */
public interface Ll3dCanvas extends UaInputSource
{

	/**
	 * Sets the Ll3dRenderer instance that will be called back to render the scene.
	 * 
	 * @param renderer the renderer instance.
	 */
	public void setRenderer(Ll3dRenderer renderer);

	/**
	 * Requests that a render call be enqueued, causing the canvas' renderer {@link Ll3dRenderer} to be run.
	 * 
	 */
	public void requestRender();

	/**
	 * The UI platform behind this canvas. Ll3dTextureFactoryDrawable content is drawn with methods
	 * from this kind of platform.
	 */
	public UaLlUiPlatform getLowLevelUiPlatform();
	
	/**
	 * Shows actions as a menu over the 3D view. Input events arrive separately through
	 * UaInputSource.
	 */
	public void showMenu(Action[] actions);

	/**
	 * Returns the Ll3dByteBufferFactory instance for this canvas.
	 * 
	 * @return the Ll3dByteBufferFactory instance for this canvas.
	 */
	public Ll3dByteBufferFactory getByteBufferFactory();

	/**
	 * Creates an instance of {@link Ll3dTextureFactoryDrawable}.
	 * 
	 * @param width the width of the drawable texture
	 * @param height the height of the drawable texture
	 * @return the newly created drawable factory for textures
	 */
	public Ll3dTextureFactoryDrawable createTextureFactoryDrawable(int width, int height);

}
