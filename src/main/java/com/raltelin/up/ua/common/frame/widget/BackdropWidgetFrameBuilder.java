/*
 * Fills a frame with one canvas widget that draws a backdrop: the theme's logo, centred near the
 * top, and below it a centred column of fixed text lines that includes the version, revision and
 * build ID. The canvas gets two helpers. The action callback offers the model's context menu, if
 * there is one. The renderer runs a single routine for both layout and painting. Layout calls that
 * routine with no graphics context to measure the height it needs, and paint calls it with a
 * context to draw. The version line is filled into a static array shared by all renderers the
 * first time a renderer is built.
 */
package com.raltelin.up.ua.common.frame.widget;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.util.version.Version;

public final class BackdropWidgetFrameBuilder {

	public static void populateFrame (final WidgetUaFrameUiModel uiModel, final Toolkit toolkit, final UaUiPlatformFrame frame) {

		final Toolkit.Utils toolkitUtils = new Toolkit.Utils (toolkit);

		final Toolkit.Canvas canvasWidget = toolkitUtils.createCanvasWidget (new BackdropActionCallback (uiModel), "Backdrop");
		// The renderer constructor throws IllegalArgumentException if the model's theme or the
		// toolkit's low-level platform is null.
		canvasWidget.setRenderer (new BackdropRenderer (uiModel.getTheme(), toolkit.getLowLevelUiPlatform ()));
		frame.getContainer().addWidget (canvasWidget);
	}

	//========================================
	//	private
	//========================================

	private static final class BackdropActionCallback implements NativeActionCallback {

		private final WidgetUaFrameUiModel uiModel;

		public BackdropActionCallback (final WidgetUaFrameUiModel uiModel) {
			this.uiModel = uiModel;
		}

		@Override
		public void addActionsToList (final UaMenuActionList actionList, final Toolkit.Widget descendantWithFocus) {
			// The model's menu is appended when it exists, even if it is empty; nothing is added
			// when it is null.
			final UaMenuActionList contextMenuIfAny = this.uiModel.getContextMenuIfAny ();
			if (null != contextMenuIfAny) {
				actionList.append (contextMenuIfAny);
			}
		}

		@Override
		public boolean executeDefaultAction () {
			return false;
		}

		@Override
		public boolean getHasActions () {
			final UaMenuActionList contextMenuIfAny = this.uiModel.getContextMenuIfAny ();
			// An existing menu with no actions counts as having none here, although
			// addActionsToList would still append it.
			return (null != contextMenuIfAny)  &&  contextMenuIfAny.getContainsAtLeastOneAction ();
		}

		@Override
		public boolean handleBackGesture () {
			return false;
		}	
	}

	private static final class BackdropRenderer implements Toolkit.CanvasRenderer {

		//========================================
		//	data
		//========================================

		private final UaThemeAttrs.ForFont backdropFont;
		private final UaLlUiPlatform.Image companyLogo;
		private final int textAnchor;

		//========================================
		//	methods
		//========================================

		BackdropRenderer (final UaTheme theme, final UaLlUiPlatform lowLevelPlatform) {

			// Both arguments are read at once below, so a null is rejected here rather than
			// surfacing later as a NullPointerException.
			if ((null == theme)  ||  (null == lowLevelPlatform)) {
				throw new IllegalArgumentException ();
			}

			this.backdropFont = theme.getAttrs().getBackdropFont ();
			this.companyLogo = theme.getImageSet().loadLogo ();

			this.textAnchor = lowLevelPlatform.getTextAnchorTopLeft();

			// The version slot starts as null and is filled once, by whichever renderer is built
			// first; later renderers reuse that string, because the array is static.
			if (BackdropRenderer.TEXT_FIELDS [BackdropRenderer.TEXT_FIELDS_VERSION_INDEX] == null) {
				BackdropRenderer.TEXT_FIELDS [BackdropRenderer.TEXT_FIELDS_VERSION_INDEX] = "Version: " + Platform.getInstance().getVersionString ();
			}
		}

		@Override
		public void handleFocusLost () {
			//	Do nothing.
		}

		@Override
		public void handleFocusReceived () {
			//	Do nothing.
		}

		@Override
		public void handleSelected () {
			//	Do nothing.
		}

		@Override
		public void handleCleared () {
			//	Do nothing.
		}

		@Override
		public void paint (final UaGraphicsContext paintingContext, final int actualWidth, final int actualHeight, final int actualScrollOffsetX, final int actualScrollOffsetY) {
			// The width and height arguments and the scroll offsets are ignored; the context's own
			// size bounds the drawing.
			this.paintOrLayoutScreen (paintingContext, paintingContext.getWidth(), paintingContext.getHeight());
		}

		@Override
		public void performLayout (final int minimumRequiredWidth, final int allowedHeight, final LayoutCallback layoutCallback) {
			// With no context the routine draws nothing and only returns the y it reaches, which
			// becomes the required height at the given width.
			layoutCallback.setExtent (minimumRequiredWidth, this.paintOrLayoutScreen (null, minimumRequiredWidth, allowedHeight));
		}

		/**
		 * Returns the y just below the last line placed. For example, with a logo 60 high, a font
		 * 16 high and availHeight 300: 20 + 60 = 80 < 300, so the logo counts and y = 80. Padding
		 * brings it to 100, and all six lines fit at 20 each, which gives 220.
		 */
		private int paintOrLayoutScreen (final UaGraphicsContext paintingContextIfAny, final int availWidth, final int availHeight) {

			int currY = BackdropRenderer.VERTICAL_PADDING_TOP;

			final int logoHeight = this.companyLogo.getHeight();
			// The logo counts only if its bottom lies strictly above availHeight; otherwise it is
			// skipped, but the image padding below is still added.
			if ((currY + logoHeight) < availHeight) {

				if (null != paintingContextIfAny) {
					final int logoX = BackdropRenderer.getHorizPosToCenterItem (availWidth, this.companyLogo.getWidth ());
					// The size passed is the space left to the right of and below the logo's
					// top-left corner.
					UaTheme.drawImage (paintingContextIfAny, this.companyLogo, logoX, currY, (availWidth-logoX), (availHeight-currY));
				}

				currY += logoHeight;
			}

			currY += BackdropRenderer.VERTICAL_IMAGE_PADDING;

			final UaLlUiPlatform.Font font = this.backdropFont.getFont();
			final int fontHeight = font.getHeight ();

			if (null != paintingContextIfAny) {
				paintingContextIfAny.setColor (this.backdropFont.getColor ());
				paintingContextIfAny.setFont (font);
			}

			// The loop stops at the first line that would not fit entirely. Padding is added after
			// every line placed, including the last, so the returned height includes a trailing 4.
			for (int i = 0;  i < BackdropRenderer.TEXT_FIELDS.length  &&  ((currY+fontHeight) <= availHeight);  i++) {

				if (null != paintingContextIfAny) {
					final int textX = BackdropRenderer.getHorizPosToCenterItem (availWidth, font.getTextWidth (BackdropRenderer.TEXT_FIELDS [i]));
					paintingContextIfAny.drawText (BackdropRenderer.TEXT_FIELDS [i], textX, currY, this.textAnchor);
				}

				currY += fontHeight + BackdropRenderer.TEXT_LINE_PADDING;
			}

			return currY;
		}

		private static int getHorizPosToCenterItem (final int allowedWidth, final int itemWidth) {
			// For example, width 240 and item 100 give (240 - 100) / 2 = 70. An item wider than
			// the space starts at 0 and runs past the right edge.
			return (itemWidth > allowedWidth) ? 0 : (allowedWidth - itemWidth) / 2;
		}

		private static final int VERTICAL_PADDING_TOP = 20;
		private static final int VERTICAL_IMAGE_PADDING = 20;
		private static final int TEXT_LINE_PADDING = 4;

		/**
		 * There are six lines; index 3 stays null until the first renderer is constructed.
		 */
		private static final String [] TEXT_FIELDS = {
			"Copyright 2000-2014 Example Corp.",
			"All rights reserved.",
			"",
			null,		//	version
			"Revision: " + Version.REVISION,
			"Build ID: " + Version.BUILD_ID,
		};
		private static final int TEXT_FIELDS_VERSION_INDEX = 3;
	}
}
