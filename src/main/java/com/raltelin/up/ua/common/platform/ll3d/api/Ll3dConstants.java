/*
 * Holds only int codes that callers pass to Ll3dContext methods, grouped by the prefix before the
 * double underscore, which names the parameter that takes them: FEATURE__ for enableFeature and
 * disableFeature, ARRAYS__ for enableArray, MATRIX__ for setActiveMatrix, BLEND_FUNCTION__ for
 * setBlendFunction and PRIMITIVE_TYPE__ for the draw modes. Being plain ints, a code from the
 * wrong group still compiles and reaches the implementation, which can report it through
 * Ll3dException.
 */
package com.raltelin.up.ua.common.platform.ll3d.api;

/**
 * This class represents platform dependent constants for the OpenGL ES 1.1 spec:
 * http://www.khronos.org/opengles/1_X/
 * 
 * This is a convenience class to map spec defined constants to Android and potentially other platforms.
 * 
 */
public final class Ll3dConstants {
	public static final int TEXTURE_FUNCTION__REPLACE = 7681;
	public static final int TEXTURE_FUNCTION__MODULATE = 8448;
	public static final int TEXTURE_FUNCTION__DECAL = 8449;
	/**
	 * Shares the value 3042 with FEATURE__BLEND, so a switch over these constants cannot list both
	 * as separate cases.
	 */
	public static final int TEXTURE_FUNCTION__BLEND = 3042;
	public static final int TEXTURE_FUNCTION__ADD = 260;

	/**
	 * Each value is a distinct single bit, so they can be OR-ed for one clearBuffers call: COLOR
	 * plus DEPTH is 16384 | 256 = 16640.
	 */
	public static final int BUFFER_BIT__COLOR = 16384;
	public static final int BUFFER_BIT__DEPTH = 256;
	public static final int BUFFER_BIT__STENCIL = 1024;

	/**
	 * Passed to enableFeature or disableFeature.
	 */
	public static final int FEATURE__DEPTH_TEST = 2929;
	public static final int FEATURE__LIGHTING = 2896;
	public static final int FEATURE__COLOR_MATERIAL = 2903;
	public static final int FEATURE__NORMALIZE = 2977;
	public static final int FEATURE__TEXTURE_2D = 3553;
	public static final int FEATURE__RESCALE_NORMAL = 32826;
	public static final int FEATURE__BLEND = 3042;
	public static final int FEATURE__CULL_FACE = 2884;
	public static final int FEATURE__ALPHA_TEST = 3008;
	public static final int FEATURE__SCISSOR_TEST = 3089;

	public static final int TEXTURE_INTERPOLATION__NEAREST = 9728;
	public static final int TEXTURE_INTERPOLATION__LINEAR = 9729;

	public static final int TEXTURE_WRAP__REPEAT = 10497;
	public static final int TEXTURE_WRAP__CLAMP_TO_EDGE = 33071;

	public static final int BLEND_FUNCTION__ONE_MINUS_SRC_COLOR = 769;
	public static final int BLEND_FUNCTION__DST_COLOR = 774;
	public static final int BLEND_FUNCTION__DST_ALPHA = 772;
	public static final int BLEND_FUNCTION__ONE_MINUS_DST_ALPHA = 773;
	public static final int BLEND_FUNCTION__ONE_MINUS_SRC_ALPHA = 771;
	public static final int BLEND_FUNCTION__SRC_ALPHA = 770;
	/**
	 * ZERO and ONE are the numbers 0 and 1, so a stray literal 0 or 1 already means one of these
	 * factors.
	 */
	public static final int BLEND_FUNCTION__ZERO = 0;
	public static final int BLEND_FUNCTION__ONE_MINUS_DST_COLOR = 775;
	public static final int BLEND_FUNCTION__ONE = 1;

	public static final int USAGE__ALPHA = 6406;
	public static final int USAGE__LUMINANCE = 6409;
	public static final int USAGE__LUMINANCE_ALPHA = 6410;
	public static final int USAGE__RGB = 6407;
	public static final int USAGE__RGBA = 6408;

	public static final int ARRAYS__VERTEX = 32884;
	public static final int ARRAYS__COLOR = 32886;
	public static final int ARRAYS__TEXTURE_COORD = 32888;
	public static final int ARRAYS__NORMAL = 32885;
	public static final int ARRAYS__POINT_SIZE = 35740;

	/**
	 * Consecutive codes, passed to setActiveMatrix to choose which matrix later transforms change.
	 */
	public static final int MATRIX__MODELVIEW = 5888;
	public static final int MATRIX__PROJECTION = 5889;
	public static final int MATRIX__TEXTURE = 5890;

	public static final int TYPE__UNSIGNED_BYTE = 5121;
	public static final int TYPE__UNSIGNED_SHORT = 5123;
	public static final int TYPE__FLOAT = 5126;
	public static final int TYPE__SHORT = 5122;

	/**
	 * The seven modes use each value from 0 to 6 once, listed out of numeric order.
	 */
	public static final int PRIMITIVE_TYPE__LINES = 1;
	public static final int PRIMITIVE_TYPE__POINTS = 0;
	public static final int PRIMITIVE_TYPE__TRIANGLES = 4;
	public static final int PRIMITIVE_TYPE__TRIANGLE_STRIP = 5;
	public static final int PRIMITIVE_TYPE__LINE_LOOP = 2;
	public static final int PRIMITIVE_TYPE__TRIANGLE_FAN = 6;
	public static final int PRIMITIVE_TYPE__LINE_STRIP = 3;
}
