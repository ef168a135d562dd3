package com.raltelin.up.ua.common.platform.ll3d.api;

/**
 * This interface represents a 3D renderer capable of making 3D API calls.
 * 
 */
public interface Ll3dRenderer
{

	/**
	 * Callback function called by the implementing platform whenever a size change occurs.
	 * 
	 * @param ll3dContext the current 3-Dimensional context
	 * @param width the new width
	 * @param height the new height
	 */
	public void sizeChanged(Ll3dContext ll3dContext, int width, int height);

	/**
	 * Callback function called by the implementing platform whenever an draw occurs.
	 * 
	 * @param ll3dContext the current 3-Dimensional context
	 */
	public void draw(Ll3dContext ll3dContext);

	/**
	 * Callback function called by the implementing platform whenever an initialization occurs.
	 * 
	 * @param ll3dContext the current 3-Dimensional context
	 */
	public void init(Ll3dContext ll3dContext);

	/**
	 * Callback function called by the implementing platform whenever an disposal occurs.
	 * 
	 */
	public void dispose();

}
