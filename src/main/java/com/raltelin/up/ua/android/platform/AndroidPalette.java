/*
 * Maps a few colour names to opaque ARGB values and falls back to white for anything else; the
 * instance lookup and the static lookup give the same answers.
 */
package com.raltelin.up.ua.android.platform;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.platform.Palette;

/**
 * Android implementation of Palette.
 */
public final class AndroidPalette implements Palette {

    /** ARGB value of the default text color */
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Constructs this palette.
     *
     * @param context - The context
     */
    public AndroidPalette(final AbstractMainApplication context) {
        // The context is only checked for null, never stored, since no colour depends on it.
        if (context == null) {
            throw new IllegalArgumentException();
        }
    }

    /* (non-Javadoc)
     * @see com.raltelin.up.ua.common.platform.Palette#getDefaultColor()
     */
    public int getDefaultColor() {
        return getDefaultTextColor();
    }

    public static int getColorByName(String name) {
        int color;

        // Matching is exact and case-sensitive, so "Green" falls to the default; calling equals on
        // the literal keeps a null name safe, and it too gets the default.
        if ("green".equals(name)) {
            // The leading FF is full alpha, so every named colour is opaque.
            color = 0xFF00FF00;
        }
        else if ("yellow".equals(name)) {
            color = 0xFFFFFF00;
        }
        else if ("red".equals(name)) {
            color = 0xFFFF0000;
        }
        else {
            // Unknown names get the default text colour, the same opaque white getDefaultColor
            // returns.
            color = getDefaultTextColor();
        }

        return color;
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.Palette#rgbForColorName(java.lang.String)
     */
    public int rgbForColorName(final String name) {
        return getColorByName(name);
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.Palette#supportsColor()
     */
    public boolean supportsColor() {
        return true;
    }

    public static int getDefaultTextColor() {
        return DEFAULT_TEXT_COLOR;
    }
}
