/*
 * Single-method contract that reports, when asked, whether a condition holds.
 */
package com.raltelin.up.ua.common.util;

public interface UaBooleanCondition {
    public boolean getOrComputeIsTrue();
}
