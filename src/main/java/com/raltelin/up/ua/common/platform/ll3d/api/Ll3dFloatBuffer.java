package com.raltelin.up.ua.common.platform.ll3d.api;

/**
 * This interface represents an abstract handle to a FloatBuffer (RAM).
 * 
 */
public interface Ll3dFloatBuffer
{

	/**
	 * Sets the position of this buffer to the given index.
	 * 
	 * @param newPosition The new position
	 */
	public void position(int newPosition);

	/**
	 * Transfers floats from the given array into this buffer, starting at the buffer's current position.
	 * 
	 * @param data The source float array
	 */
	public void put(float[] data);

	/**
	 * Rewinds this buffer, resetting the position to 0 and clearing the mark.
	 */
	public void rewind();

}
