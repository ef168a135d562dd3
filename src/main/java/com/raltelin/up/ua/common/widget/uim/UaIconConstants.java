package com.raltelin.up.ua.common.widget.uim;

/**
 * The names are resource-relative image file names.
 */
public final class UaIconConstants
{
    public final static String MAIN_MENU_FOLDER_BKGND_BLUE = "container-label-bkgnd.png";               // Resource-relative path
    public final static String RIGHT_ARROW_BLUE = "arrow-right-blue.png";                              // Resource-relative path
    public final static String DROP_SHADOW_GRADIENT = "drop-shadow-gradient.png";                      // Resource-relative path

    /**
     * The top byte stays zero, so code that reads this int as ARGB gets an alpha of zero.
     */
    public final static int HIGHLIGHT_COLOR = 0x00DF7632;                               // Note that higher order byte is 0
}
