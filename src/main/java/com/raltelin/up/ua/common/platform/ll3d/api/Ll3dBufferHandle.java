package com.raltelin.up.ua.common.platform.ll3d.api;

/**
 * This interface is a tagging interface representing an abstract handle to a 3D buffer (VRAM).
 * 
 */
public interface Ll3dBufferHandle
{

}
