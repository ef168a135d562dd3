package com.raltelin.up.ua.common.util;

/**
 * Operations on 3D vectors held as arrays of three doubles.
 */
public final class Vector3dUtils {

	private Vector3dUtils() {
	}

	/**
	 * Scales the vector in place to unit length.
	 */
	public static void normalize(double[] v) {
		final double length = Math.sqrt(dot(v, v));
		v[0] /= length;
		v[1] /= length;
		v[2] /= length;
	}

	/**
	 * @return the dot product of the two vectors.
	 */
	public static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
}
