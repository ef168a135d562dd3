package com.raltelin.up.ua.common.platform.ll3d.api;

/**
 * This interface represents an abstract handle to a ShortBuffer (RAM).
 * 
 */
public interface Ll3dShortBuffer
{

	/**
	 * Sets the position of this buffer to the given index.
	 * 
	 * @param newPosition The new position
	 */
	public void position(int newPosition);

	/**
	 * Transfers shorts from the given array into this buffer, starting at the buffer's current position.
	 * 
	 * @param data The source short array
	 */
	public void put(short[] data);

	/**
	 * Rewinds this buffer, resetting the position to 0 and clearing the mark.
	 */
	public void rewind();

}
