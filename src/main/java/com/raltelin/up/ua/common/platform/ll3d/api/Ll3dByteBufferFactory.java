package com.raltelin.up.ua.common.platform.ll3d.api;

/**
 * This interface represents a factory to create platform specific bytebuffers (RAM) that can be read and written to
 * during Draw, Size or Init calls.
 * 
 */
public interface Ll3dByteBufferFactory
{

	/**
	 * Creates a byte buffer with the specified capacity.
	 * 
	 * @param capacity the capacity of the buffer to create
	 * @return the Ll3dByteBuffer instance
	 */
	public Ll3dByteBuffer createByteBuffer(int capacity);

}
