package com.raltelin.up.ua.common.widget.theme;

/**
 * Home screen icon utilities.
 */
public final class UaHomeScreenIconUtils {
    /**
     * Get the application icon name.
     * <p>
     * The size is appended to the given icon id, along with the png extension.
     * 
     * @param iconBaseId base ID of the icon.
     * @param iconSize size of the icon, in pixels.
     * @return the app icon name.
     */
    public static String getImageName(final String iconBaseId, final int iconSize) {
        // IMG_PREFIX already ends in "/", so base "mail" and size 48 give
        // "icon/home-screen/mail-48px.png".
        return new StringBuffer(IMG_PREFIX).append(iconBaseId).append("-").append(iconSize).append("px.png")
                .toString();
    }

    private static final String IMG_PREFIX = "icon/home-screen/";
}
