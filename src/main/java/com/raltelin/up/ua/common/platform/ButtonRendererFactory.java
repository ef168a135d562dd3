/*
 * Builds the two kinds of button renderer: one draws a labelled button through the theme's
 * renderer, using attributes that also fix its preferred size; the other draws the theme's
 * related-task image at a fixed square size. Both hold the button's state object and read its
 * visibility, focus, pressed and enabled flags at paint time, so one renderer follows later state
 * changes without being rebuilt.
 */
package com.raltelin.up.ua.common.platform;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

public final class ButtonRendererFactory {
	
	public static Toolkit.ButtonRenderer createDefaultButtonRenderer(UaTheme theme, Toolkit.ButtonState buttonState, UaThemeAttrs.ForButtonField buttonAttrs, String buttonLabel) {
		return new DefaultButtonRenderer(theme, buttonState, buttonAttrs, buttonLabel);
	}
	
	public static Toolkit.ButtonRenderer createRelatedTaskButtonRenderer(UaTheme theme, Toolkit.ButtonState buttonState) {
		return new RelatedTaskButtonRenderer(theme, buttonState);
	}
	
	private static abstract class AbstractButtonRenderer implements Toolkit.ButtonRenderer {
		protected final Toolkit.ButtonState buttonState;
		protected final UaTheme uaTheme;
		
		public AbstractButtonRenderer(UaTheme theme, Toolkit.ButtonState buttonState) {
			// Theme and state are required; the default renderer's label and attributes are not
			// checked here.
			if (theme == null || buttonState == null) {
				throw new IllegalArgumentException();
			}
			
			this.buttonState = buttonState;
			this.uaTheme = theme;
		}
		
		public abstract void paint(UaGraphicsContext gc, int rightSideX, int bottomSideY, int width, int height);
		public abstract int getPreferredHeight(int theTextFieldsHeight, int windowWidth);
		public abstract int getPreferredWidth(int windowWidth);
	}
	
	private final static class DefaultButtonRenderer extends AbstractButtonRenderer {
		private final UaThemeAttrs.ForButtonField buttonAttrs;
		private final String buttonLabel;
		
		public DefaultButtonRenderer(UaTheme theme, Toolkit.ButtonState buttonState, UaThemeAttrs.ForButtonField buttonAttrs, String buttonLabel) {
			super(theme, buttonState);
			
			this.buttonLabel = buttonLabel;
			this.buttonAttrs = buttonAttrs;
		}

		public void paint(UaGraphicsContext gc, int rightSideX, int bottomSideY, int width, int height) {
			if (buttonState.getIsVisible()) {
				// Draws into the full size of the graphics context rather than the passed
				// coordinates; disabled is passed as the negation of the enabled flag.
				uaTheme.getRenderer().drawButton(gc, buttonAttrs, gc.getWidth(), gc.getHeight(), buttonLabel, buttonState.getHasFocus(), buttonState.getIsDown(),  !buttonState.getIsEnabled());
			}
		}

		public int getPreferredHeight(int theTextFieldsHeight, int windowWidth) {
			// Size depends only on the attributes and label, not on the window or text-field sizes
			// passed in.
			return buttonAttrs.computeHeight();
		}

		public int getPreferredWidth(int windowWidth) {
			return buttonAttrs.computeWidth(buttonLabel);
		}
	}

	private final static class RelatedTaskButtonRenderer extends AbstractButtonRenderer {
		private final int relatedTaskIconSize;
		
		public RelatedTaskButtonRenderer(UaTheme theme, Toolkit.ButtonState buttonState) {
			super(theme, buttonState);
			// The icon size is read once at construction, so this renderer keeps that size even if
			// the theme's image-name set later reports another.
			this.relatedTaskIconSize = this.uaTheme.getImageNameSet().getRelatedTaskIconSize();
		}

		public void paint(UaGraphicsContext gc, int rightSideX, int bottomSideY, int width, int height) {
			if (buttonState.getIsVisible()) {
				// The pressed variant of the image is chosen from the down flag, then scaled to
				// the given width and height at the origin.
				UaLlUiPlatform.Image relatedTaskImage = uaTheme.getImageSet().loadRelatedTaskImage(buttonState.getIsDown());
				UaTheme.drawImage(gc, relatedTaskImage, 0, 0, width, height);
			}
		}

		public int getPreferredHeight(int theTextFieldsHeight, int windowWidth) {
			// Square: width and height both equal the icon size.
			return relatedTaskIconSize;
		}

		public int getPreferredWidth(int windowWidth) {
			return relatedTaskIconSize;
		}
	}

}
