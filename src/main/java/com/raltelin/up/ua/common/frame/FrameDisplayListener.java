/*
 * Declares an empty interface that has no methods.
 */
package com.raltelin.up.ua.common.frame;

public interface FrameDisplayListener {
}
