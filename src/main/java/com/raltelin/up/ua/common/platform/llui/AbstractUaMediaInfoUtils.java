/*
 * Static URL checks shared by media-info helpers, plus an abstract height lookup that subclasses
 * implement per data value.
 */
package com.raltelin.up.ua.common.platform.llui;

public abstract class AbstractUaMediaInfoUtils {
	//
	// STATIC
	//

	private static final String[] IMAGE_URL_EXTS = { ".png", ".gif", ".jpg", ".jpeg" };

	/**
	 * Any string without "://" counts as relative; a null argument throws NullPointerException.
	 */
	public static boolean getIsRelativeUrl(String urlString) {
		return urlString.indexOf("://") < 0;
	}

	public static boolean getIsImageUrl(String urlString) {
		final boolean result;

		if (urlString == null) {
			result = false;
		} else {
			final String lcUrlString;

			// Trimming and lowercasing let " Photo.PNG " match ".png".
			lcUrlString = urlString.trim().toLowerCase();
			result = false;
			for (int i = 0; i < IMAGE_URL_EXTS.length; i++) {
				if (lcUrlString.endsWith(IMAGE_URL_EXTS[i])) {
					return true;
				}
			}
		}

		return result;
	}

	//
	// PUBLIC API
	//

	public abstract int getHeight(String dataValue);
}
