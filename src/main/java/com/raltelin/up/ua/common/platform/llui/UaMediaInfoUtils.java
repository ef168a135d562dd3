/*
 * Implements the height lookup by loading the image through the theme when the value looks like an
 * image URL, and reports 0 otherwise.
 */
package com.raltelin.up.ua.common.platform.llui;

import com.raltelin.up.ua.common.widget.theme.UaTheme;

public final class UaMediaInfoUtils extends AbstractUaMediaInfoUtils {
	//
	// MEMBERS
	//

	private final UaLlUiPlatform llUiPlatform;

	//
	// CONSTRUCTION
	//

	public UaMediaInfoUtils(UaLlUiPlatform llUiPlatform) {
		super();

		// Every image load needs the platform, so a null platform fails at construction rather
		// than later.
		if (llUiPlatform == null) {
			throw new IllegalArgumentException();
		}
		this.llUiPlatform = llUiPlatform;
	}

	//
	// PUBLIC API
	//

	@Override
	public int getHeight(String dataValue) {
		final int result;

		if (!getIsImageUrl(dataValue)) {
			result = 0;
		} else {
			final UaLlUiPlatform.Image imageIfAny;

			imageIfAny = UaTheme.loadImageIfAny(llUiPlatform, dataValue);
			// A failed load yields null and maps to 0, the same as a non-image value.
			result = imageIfAny == null ? 0 : imageIfAny.getHeight();
		}

		return result;
	}
}
