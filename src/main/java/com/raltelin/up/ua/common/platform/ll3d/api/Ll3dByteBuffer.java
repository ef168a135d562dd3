package com.raltelin.up.ua.common.platform.ll3d.api;

/**
 * This interface represents an abstract handle to a byte buffer (RAM).
 * 
 */
public interface Ll3dByteBuffer
{

	/**
	 * Returns the capacity of this buffer.
	 * 
	 * @return the capacity of this buffer
	 */
	public int capacity();

	/**
	 * Returns an Ll3dFloatBuffer instance representing this Ll3dByteBuffer and sharing the same content.
	 * 
	 * @return an Ll3dFloatBuffer instance representing this Ll3dByteBuffer.
	 */
	public Ll3dFloatBuffer asFloatBuffer();

	/**
	 * Returns an Ll3dShortBuffer instance representing this Ll3dByteBuffer and sharing the same content.
	 * 
	 * @return an Ll3dShortBuffer instance representing this Ll3dByteBuffer.
	 */
	public Ll3dShortBuffer asShortBuffer();

	/**
	 * Sets the position of this buffer to the given index.
	 * 
	 * @param newPosition The new position
	 */
	public void position(int newPosition);

	/**
	 * Sets the limit of this buffer to the given index.
	 * 
	 * @param newLimit The new limit.
	 */
	public void limit(int newLimit);

	/**
	 * Transfers bytes from the given array into this buffer, starting at the buffer's current position.
	 * 
	 * @param data The source byte array
	 */
	public void put(byte[] data);

	/**
	 * Rewinds this buffer. The position is set to 0 and the mark is set to -1.
	 */
	public void rewind();

}
