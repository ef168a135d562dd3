/*
 * Declares inverse trigonometric functions and base-10 logarithm in double precision, implemented
 * per platform.
 */
package com.raltelin.up.ua.common.platform;

public interface UaMathUtils {
	public double asin(double value);
	public double acos(double value);
	public double atan(double value);
	public double atan2(double y, double x);
	public double log10(double value);
}
