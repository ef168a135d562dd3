/*
 * Platform abstraction for low-level UI: font families and fonts, images loaded from resources,
 * bytes or URLs, text anchor values, off-screen image graphics contexts, and the Painter callback.
 * ShadowParameters is an immutable value object that font lookups take and fonts report back.
 */
package com.raltelin.up.ua.common.platform.llui;

import com.raltelin.up.ua.common.widget.theme.ImageGraphicsContext;

public interface UaLlUiPlatform {
	//
	// Nested Image Type
	//

	public interface Image {
		public int getWidth();
		public int getHeight();
	}

	//
	// Nested Font Types
	//

	public interface FontFamily {
		public Font getFont(int height, int maxWidth);

		public Font getBoldFont(int height, int maxWidth);

		public Font getPlainFont(int height, int maxWidth);

		public Font getFont(int height, int maxWidth, ShadowParameters shadowParams);

		public Font getBoldFont(int height, int maxWidth, ShadowParameters shadowParams);

		public Font getPlainFont(int height, int maxWidth, ShadowParameters shadowParams);
	}

	public interface Font {
		public static final int STYLE_PLAIN = 0,
				STYLE_BOLD = 1;

		public int getHeight();

		public int getTextWidth(String text);

		public int getTextWidth(String text, int origin, int length);

		public Font deriveByHeight(int height);

		public ShadowParameters getShadowParamsIfAny();
	}

	public static final class ShadowParameters {
		private final int color;
		private final float radius;
		private final int xOffset;
		private final int yOffset;

		public ShadowParameters(int color, float radius, int xOffset, int yOffset) {
			super();
			// A negative radius is rejected; zero is allowed.
			if (radius < 0f) {
				throw new IllegalArgumentException();
			}
			this.color = color;
			this.radius = radius;
			this.xOffset = xOffset;
			this.yOffset = yOffset;
		}

		public int getColor() {
			return color;
		}

		public float getRadius() {
			return radius;
		}

		public int getXOffset() {
			return xOffset;
		}

		public int getYOffset() {
			return yOffset;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			// The radius is truncated to int, so 2.2 and 2.9 start from the same seed of 2; this
			// stays consistent with equals, which needs the exact same radius.
			int result = (int) radius;
			result = prime * result + color;
			result = prime * result + xOffset;
			result = prime * result + yOffset;
			return result;
		}

		@Override
		public boolean equals(Object rhsObj) {
			final boolean result;

			if (!(rhsObj instanceof ShadowParameters)) {
				result = false;
			} else {
				// Any argument that is not a ShadowParameters, including null, fails instanceof
				// and yields false; otherwise the check defers to the typed overload.
				result = equals((ShadowParameters) rhsObj);
			}

			return result;
		}

		public boolean equals(ShadowParameters rhs) {
			// All four fields must match, and radius is compared with float ==, so there is no
			// tolerance.
			return rhs != null &&
					rhs.color == this.color &&
					rhs.radius == this.radius &&
					rhs.xOffset == this.xOffset &&
					rhs.yOffset == this.yOffset;
		}
	}

	//
	// Nested Interface Types
	//

	public interface Painter {
		/**
		 * Same signature as UaCanvas.paint, which receives a painter through setPainter.
		 */
		public void paint(UaGraphicsContext gc, int absX, int absY, int screenW, int screenH);
	}

	//
	// PUBLIC API
	//

	public FontFamily getFontFamilyForName(String name) throws Exception;

	public FontFamily getDefaultFontFamily();

	public Image loadImage(String resourcePath);

	public Image loadImage(String filename, byte[] data);

	public Image loadImageFromUrl(String imgUrl);

	public int getTextAnchorTopLeft();

	public String getDefaultFontFamilyName();

	public int getTextAnchorTopRight();

	public ImageGraphicsContext getImageGraphicsContext(int imageWidth, int imageHeight);
}
