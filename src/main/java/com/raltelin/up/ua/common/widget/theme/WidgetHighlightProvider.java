/*
 * Chooses which edges of a widget's highlight are drawn and how much extra padding each edge gets.
 * Each strategy writes its choice into a caller-supplied HighlightArea. Default ignores its
 * container argument and always yields a plain rectangle. ForRoundContainer marks only the top
 * edge of the first child and the bottom edge of the last child, each with extra padding.
 */
package com.raltelin.up.ua.common.widget.theme;

import com.raltelin.up.ua.common.platform.Toolkit;

public interface WidgetHighlightProvider {

	public void provideHighlightStyle(
			Toolkit.Widget widget,
			UaThemeAttrs.HighlightArea highlightArea);

	public final class Default implements WidgetHighlightProvider {

		private final WidgetHighlightProvider delegate;

		public Default(
				Toolkit.Container container,
				UaTheme theme) {
			// The container parameter is not used; Default always behaves as a rectangular
			// container.
			this.delegate = new ForRectContainer(theme);
		}

		public void provideHighlightStyle(
				Toolkit.Widget widget,
				UaThemeAttrs.HighlightArea highlightArea) {
			this.delegate.provideHighlightStyle(widget, highlightArea);
		}

	}

	public final class ForRectContainer implements WidgetHighlightProvider {

		private final UaTheme theme;

		public ForRectContainer(UaTheme theme) {
			if (theme == null) {
				// Rejecting null here makes a missing theme fail at construction rather than when
				// a colour is first requested.
				throw new IllegalArgumentException();
			}
			this.theme = theme;
		}

		public int getHighlightColor() {
			return theme.getAttrs().getHighlightColor();
		}

		public void provideHighlightStyle(
				Toolkit.Widget widget,
				UaThemeAttrs.HighlightArea highlightArea) {
			highlightArea.setToRect();
		}

	}

	public final class ForRoundContainer implements WidgetHighlightProvider {

		private final static int EXTRA_PAD = 5;

		private final Toolkit.Container container;
		private final UaTheme theme;

		public ForRoundContainer(Toolkit.Container container, UaTheme theme) {
			if ((container == null) || (theme == null)) {
				throw new IllegalArgumentException();
			}
			this.container = container;
			this.theme = theme;
		}

		public int getHighlightColor() {
			return theme.getAttrs().getHighlightColor();
		}

		public void provideHighlightStyle(
				Toolkit.Widget widget,
				UaThemeAttrs.HighlightArea highlightArea) {
			final int numFields = container.getNumChildren();
			// An empty container leaves nothing to compare the widget against, so the highlight
			// falls back to a rectangle.
			if (numFields == 0) {
				highlightArea.setToRect();
			} else {

				// Comparison is by identity. A lone child is both first and last and gets both
				// edges. Middle children get (0, 0, 0, 0).
				final boolean isFirstField = widget == container.getChild(0);
				final boolean isLastField =
						widget == container.getChild(numFields - 1);

				final boolean highlightTop = isFirstField;
				final boolean highlightBot = isLastField;

				// Only the outer ends of the container receive the EXTRA_PAD of 5.
				final int tsh = isFirstField ? EXTRA_PAD : 0;
				final int bsh = isLastField ? EXTRA_PAD : 0;

				highlightArea.set(
						highlightTop ? 1 : 0,
						highlightBot ? 1 : 0,
						tsh,
						bsh);
			}
		}

	}

}
