/*
 * Declares an empty final class that has no fields or methods.
 */
package com.raltelin.up.ua.common.frame;

public final class ConfigureTableUaFrameUiModel {
}
