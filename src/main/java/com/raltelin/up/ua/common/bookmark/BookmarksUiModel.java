/*
 * Declares an empty final class with no fields or methods.
 */
package com.raltelin.up.ua.common.bookmark;

public final class BookmarksUiModel {
}
