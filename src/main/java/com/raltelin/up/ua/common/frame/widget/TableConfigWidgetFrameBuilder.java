/*
 * Declares an empty final class with no members or behaviour.
 */
package com.raltelin.up.ua.common.frame.widget;

public final class TableConfigWidgetFrameBuilder {
	}
