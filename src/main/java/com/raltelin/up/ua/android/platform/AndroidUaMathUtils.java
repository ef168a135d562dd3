/*
 * Implements the shared math interface for Android by forwarding each call to java.lang.Math, so
 * results follow its rules for NaN, infinities and out-of-range input.
 */
package com.raltelin.up.ua.android.platform;

import com.raltelin.up.ua.common.platform.UaMathUtils;

public final class AndroidUaMathUtils implements UaMathUtils {

    @Override
    public double acos(double value) {
        return Math.acos(value);
    }

    @Override
    public double asin(double value) {
        return Math.asin(value);
    }

    @Override
    public double atan(double value) {
        return Math.atan(value);
    }

    @Override
    public double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    @Override
    public double log10(double value) {
        // Math.log10 yields NaN for negative input and negative infinity for zero.
        return Math.log10(value);
    }
}
