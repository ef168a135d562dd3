/*
 * Draws one home screen tile and rotates its KPIs. The tile shows a centred icon, a title of at
 * most two lines, a band with up to MAX_KPIS KPIs and a status text. performLayout measures these
 * pieces and sets availTextWidth, which painting and KPI layout both use, so layout must run
 * first. refresh() lays the next KPI group into kpiNextText and starts a 1000 ms animation that
 * moves kpiYOffset upward by maxKpiHeight. On completion, displayNextKpiGroup moves that group
 * into kpiText, resets the offset and empties kpiNextText.
 */
package com.raltelin.up.ua.common.widget.theme;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.kpi.UaKpiValue;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.hl.UaAnimator;
import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.util.j2me.collections.WlArrayList;

public final class UaHomeScreenTileItemView extends UaHomeScreenItemView {

	/**
	 * Number of KPIs in one group; it is both the step between groups and the cap on KPIs per
	 * text.
	 */
	private static final int MAX_KPIS = 2;

	private final int nestingLevel;

	private final UaThemeAttrs.ForHomeScreen.Provider themeAttrsProvider;

	/**
	 * The font providers read the theme through themeAttrsProvider on each call, so they follow
	 * the attributes for this nesting level at paint time.
	 */
	private final UaThemeAttrs.ForFont.Provider titleFontAttrsProvider;
	private final UaMultiLineText titleText;
	private final UaThemeAttrs.ForFont.Provider statusFontAttrsProvider;
	private final UaMultiLineText statusText;

	// Configures the regular background highlighted style
	private final UaThemeAttrs.HighlightArea highlightStyle;

	// If the KPIs have not been measured, this is 0
	private int maxKpiHeight;
	private final UaThemeAttrs.ForFont.Provider kpiLabelFontAttrsProvider;
	/**
	 * Read once at construction, unlike the label font, which is looked up on each use; only its
	 * font is used, and each KPI supplies its own colour.
	 */
	private final UaThemeAttrs.ForFont kpiValueFont;
	/**
	 * kpiText holds the group on screen; kpiNextText holds the incoming group only while a slide
	 * runs.
	 */
	private final UaMultiLineText kpiText;
	private final UaMultiLineText kpiNextText;

	private final Renderer renderer;

	public UaHomeScreenTileItemView(
			Toolkit.Canvas hlWidget,
			UiModel uiModel,
			Action.Executable defaultActionExecutable,
			UaTheme theme,
			int nestingLevel) {
		super(hlWidget, uiModel, defaultActionExecutable, theme);
		this.nestingLevel = nestingLevel;

		themeAttrsProvider = new ThemeAttrsProvider();

		titleFontAttrsProvider = new UaThemeAttrs.ForFont.Provider() {
			public UaThemeAttrs.ForFont getAttrs() {
				return themeAttrsProvider.getAttrs().getItemTitleFont();
			}
		};
		titleText = new UaMultiLineText(titleFontAttrsProvider);

		statusFontAttrsProvider = new UaThemeAttrs.ForFont.Provider() {
			public UaThemeAttrs.ForFont getAttrs() {
				return themeAttrsProvider.getAttrs().getItemStatusFont();
			}
		};
		statusText = new UaMultiLineText(statusFontAttrsProvider);

		highlightStyle = new UaThemeAttrs.HighlightArea();
		// Same argument order as ForRoundContainer.provideHighlightStyle uses: top flag, bottom
		// flag, extra top padding, extra bottom padding.
		highlightStyle.set(1, 1, 0, 0);

		renderer = new Renderer();

		kpiLabelFontAttrsProvider = new UaThemeAttrs.ForFont.Provider() {
			public UaThemeAttrs.ForFont getAttrs() {
				return themeAttrsProvider.getAttrs().getKpiLabelFont();
			}
		};
		kpiValueFont = themeAttrsProvider.getAttrs().getKpiValueFont();
		kpiText = new UaMultiLineText(kpiLabelFontAttrsProvider, false, true);
		kpiNextText = new UaMultiLineText(kpiLabelFontAttrsProvider, false, true);

		setRenderer(renderer);
	}

	public void refresh() {

		final int nextKpiStartIndex = getNextKpiStartIndex();
		// Equal indices mean there is nothing to rotate. This covers an index of -1, and any list
		// of MAX_KPIS KPIs or fewer, where 0 advances to 2 and wraps back to 0.
		if (nextKpiStartIndex != currKpiStartIndex) {
			renderer.updateKpiLayout(kpiNextText, nextKpiStartIndex);

			final KpiChangeAnimation animation =
					new KpiChangeAnimation(1000);
			final UaAnimator.CompletionListener completionListener =
					new KpiChangeCompletionListener();
			UaAnimator.DEFAULT.addAnimation(animation, completionListener);
		}
	}

	private int getNextKpiStartIndex() {
		final int nextKpiStartIndex;
		// Returns -1 when no group is shown or there are no KPIs. Otherwise it advances by
		// MAX_KPIS and wraps. Example with 5 KPIs: 0 → 2 → 4, then 6 ≥ 5 gives 0.
		if (currKpiStartIndex < 0 ||
				kpiValuesIfAny == null ||
				kpiValuesIfAny.length == 0) {
			nextKpiStartIndex = -1;
		} else {
			nextKpiStartIndex = currKpiStartIndex + MAX_KPIS;
			if (nextKpiStartIndex >= kpiValuesIfAny.length) {
				// Wrap around to the start
				return 0;
			}
		}
		return nextKpiStartIndex;
	}

	private void displayNextKpiGroup() {
		// The offset must return to 0 before kpiText receives the incoming group. Otherwise that
		// group would paint still shifted up by a full band.
		renderer.clearKpiOffset();
		currKpiStartIndex = getNextKpiStartIndex();
		renderer.updateKpiLayout(kpiText, currKpiStartIndex);
		// Clearing the text makes its required height 0, so paint stops drawing a second group
		// below the band.
		kpiNextText.updateLineLayout(0, 0, "", 1, false);
		invalidatePainting(false);
	}

	private final class KpiChangeAnimation implements UaAnimator.Animation {

		@SuppressWarnings("synthetic-access")
		final UaHomeScreenTileItemView tileView = UaHomeScreenTileItemView.this;

		private final UaAnimator.LinearInterpolation linearInterpolator;

		public KpiChangeAnimation(long duration) {
			linearInterpolator =
					new UaAnimator.LinearInterpolation(
							0,
							renderer.getKpiHeight(),
							duration);
		}

		/**
		 * The offset runs from 0 down to -maxKpiHeight. Returning false once the interpolation is
		 * done ends the animation.
		 */
		public boolean update() {
			tileView.renderer.setKpiYOffset(
					linearInterpolator.getInterpolatedValue() * -1);
			return !linearInterpolator.isDone();
		}

	}

	private final class KpiChangeCompletionListener implements UaAnimator.CompletionListener {

		@SuppressWarnings("synthetic-access")
		final UaHomeScreenTileItemView tileView = UaHomeScreenTileItemView.this;

		public void animationCompleted() {
			tileView.displayNextKpiGroup();
		}

	}

	final class Renderer extends UaHomeScreenItemView.AbstractRenderer {

		@SuppressWarnings("synthetic-access")
		final UaHomeScreenTileItemView tileView = UaHomeScreenTileItemView.this;

		private final int hPad;
		private final int vPad;
		private final int vSep;

		/**
		 * Stays 0 until performLayout runs, so KPI layout done before then gets zero width.
		 */
		private int availTextWidth;

		private int kpiYOffset = 0;

		public Renderer() {
			final UaThemeAttrs.ForHomeScreen attrs =
					themeAttrsProvider.getAttrs();
			hPad = attrs.getHorizontalPadding();
			vPad = attrs.getVerticalPadding();
			vSep = attrs.getVerticalSepSpacing();
		}

		public int getKpiHeight() {
			return tileView.maxKpiHeight;
		}

		public void setKpiYOffset(int offset) {
			kpiYOffset = offset;
		}

		public void clearKpiOffset() {
			kpiYOffset = 0;
		}

		protected void paintHomeScreenItem(UaGraphicsContext g, int x, int y, int width, int height) {
			final int itemWidth = g.getWidth();
			final int itemHeight = g.getHeight();

			// Focus and selection both draw the same themed highlight over the whole item.
			final boolean highlight =
					tileView.getHasFocus() ||
					tileView.getIsSelected();
			if (highlight) {
				UaTheme.drawHighlight(
						g,
						tileView.theme.getAttrs(),
						0,
						0,
						itemWidth,
						itemHeight,
						tileView.themeAttrsProvider.getAttrs().getFocusColor(),
						tileView.themeAttrsProvider.getAttrs().getFocusGradientColorTop(),
						tileView.themeAttrsProvider.getAttrs().getFocusGradientColorBottom(),
						tileView.highlightStyle);
			}

			final UaLlUiPlatform.Image icon = tileView.uiModel.getIconIfAny();
			final UaLlUiPlatform.Image decoratorIcon = tileView.uiModel.getDecoratorIconIfAny();
			int py = vPad;

			if (icon != null) {
				// Subtraction binds before the shift, so this is (itemWidth - iconWidth) / 2. For
				// example, 100 and 40 give 30, which centres the icon.
				final int ix = itemWidth - icon.getWidth() >> 1;
				g.drawImage(
						icon,
						ix,
						py);
				if (decoratorIcon != null) {
					g.drawImage(
							decoratorIcon,
							ix + icon.getWidth() -
									(decoratorIcon.getWidth() >> 1),
							py);
				}
				py += icon.getHeight();
			}

			py += vSep;

			tileView.titleText.paint(
					g,
					hPad,
					py,
					UaContentAlignment.Horizontal.CENTER);
			py += tileView.titleText.getRequiredHeight() + vSep;

			final int kpiHeight = tileView.kpiText.getRequiredHeight();
			if (kpiHeight > tileView.maxKpiHeight) {
				tileView.maxKpiHeight = kpiHeight;
			}
			// The clip hides whichever group has slid outside the band. It is pushed even when
			// there are no KPIs, which keeps it paired with the popClip below.
			g.pushClip(hPad, py, availTextWidth, tileView.maxKpiHeight);
			if (kpiHeight > 0) {

				tileView.kpiText.paint(
						g,
						hPad,
						kpiYOffset + py,
						UaContentAlignment.Horizontal.CENTER);

				final int nextH = tileView.kpiNextText.getRequiredHeight();
				if (nextH > 0) {
					// The next group sits one band below the current one. When the offset reaches
					// -maxKpiHeight, it lands exactly where kpiText started.
					final int ky =
							kpiYOffset + py + tileView.maxKpiHeight;
					tileView.kpiNextText.paint(
							g,
							hPad,
							ky,
							UaContentAlignment.Horizontal.CENTER);
				}

				py += tileView.maxKpiHeight + vSep;
			}

			g.popClip();

			final int statusTextHeight =
					tileView.statusText.getRequiredHeight();
			if (statusTextHeight > 0) {
				tileView.statusText.paint(
						g,
						hPad,
						py,
						UaContentAlignment.Horizontal.CENTER);
				py += tileView.statusText.getRequiredHeight() + vSep;
			}
		}

		public void performLayout(
				int allowedWidth,
				int allowedHeight,
				Toolkit.CanvasRenderer.LayoutCallback callback) {

			// The highlight style's extra paddings count toward the measured height. Paint starts
			// at vPad alone, and with the (1, 1, 0, 0) style set in the constructor the two agree.
			final int vPadTop =
					vPad +
					tileView.highlightStyle.getTopPadding();
			final int vPadBot =
					vPad +
					tileView.highlightStyle.getBottomPadding();

			final UaLlUiPlatform.Image icon = tileView.uiModel.getIconIfAny();

			final int iconH = icon == null ? 0 : icon.getHeight();

			availTextWidth = allowedWidth - (hPad * 2);
			tileView.titleText.updateLineLayout(
					availTextWidth,
					0,
					tileView.uiModel.getTitle(),
					2,
					false);
			tileView.statusText.updateLineLayout(
					availTextWidth,
					0,
					tileView.uiModel.getStatus(),
					-1,
					false);
			// The group is laid out here because its height feeds maxKpiHeight, which the required
			// height below uses.
			updateKpiLayout(tileView.kpiText, tileView.currKpiStartIndex);

			final int statusTextH = tileView.statusText.getRequiredHeight();
			final int kpiTextH = tileView.kpiText.getRequiredHeight();
			if (kpiTextH > tileView.maxKpiHeight) {
				tileView.maxKpiHeight = kpiTextH;
			}

			// Example: vPad 4, icon 32, vSep 2, title 20, KPI band 16, no status and zero
			// highlight padding give 4+32+2+20+(2+16)+4 = 80.
			final int requiredHeight =
					vPadTop +
					iconH +
					vSep +
					tileView.titleText.getRequiredHeight() +
					(tileView.maxKpiHeight > 0 ? (vSep + tileView.maxKpiHeight) : 0) +
					(statusTextH > 0 ? (vSep + statusTextH) : 0) +
					vPadBot;

			callback.setExtent(allowedWidth, requiredHeight);
		}

		private void updateKpiLayout(
				UaMultiLineText textWidget,
				int startIndex) {
			// An index out of range, including -1, leaves the widget's previous layout untouched.
			if ((tileView.kpiValuesIfAny != null) &&
					(startIndex >= 0) &&
					(startIndex < tileView.kpiValuesIfAny.length)) {
				final int numKpisToInclude =
						Math.min(
								tileView.kpiValuesIfAny.length - startIndex,
								MAX_KPIS);

				final StringBuffer kpiStr = new StringBuffer();
				final UaMultiLineText.FontProvider[] substrFontProviders =
						new UaMultiLineText.FontProvider[numKpisToInclude * 2];
				final WlArrayList imageProvidersList =
						new WlArrayList(numKpisToInclude);

				for (int i = 0; i < numKpisToInclude; i++) {

					final UaKpiValue kpiValue =
							tileView.kpiValuesIfAny[startIndex + i];
					// Spaces in the label become no-break spaces so a label is never split across
					// a break.
					final String
							kpiLabel =
									kpiValue.getLabel().replace(
											' ',
											'\u00a0');
					final String
							kpiValueStr =
									kpiValue.getValue();

					kpiStr.append(kpiLabel);
					kpiStr.append(':');
					kpiStr.append('\u00a0');
					// Each KPI gets two providers, each with the string length at that point: one
					// at the end of "label: " with the label font, one after the value and its
					// separators with the KPI's coloured value font.
					substrFontProviders[i * 2] =
							new UaMultiLineText.FontProvider(
									tileView.kpiLabelFontAttrsProvider,
									kpiStr.length());

					kpiStr.append(kpiValueStr);
					final UaLlUiPlatform.Image
							icon =
									tileView.uiModel.getKpiIconIfAny(
											kpiValue.getIconNameIfAny());
					if (icon != null) {
						// The image is anchored at the offset after a no-break space that follows
						// the value.
						kpiStr.append('\u00a0');
						imageProvidersList.add(
								new UaMultiLineText.ImageProvider(
										icon,
										kpiStr.length()));
						if (i == numKpisToInclude - 1) {
							// The trailing space is appended only after the last KPI's icon. KPIs
							// are separated by two spaces, giving for two KPIs:
							// "Sales:·10··Open·Items:·3".
							kpiStr.append(" ");
						}
					}
					if (i < numKpisToInclude - 1) {
						kpiStr.append("  ");
					}
					substrFontProviders[(i * 2) + 1] =
							new UaMultiLineText.FontProvider(
									createFontProviderForKpi(kpiValue),
									kpiStr.length());

				}

				// null rather than an empty array is passed when no KPI has an icon.
				final UaMultiLineText.ImageProvider[] imageProviders =
						imageProvidersList.getIsEmpty() ? null :
						(UaMultiLineText.ImageProvider[]) imageProvidersList.toArray(
								new UaMultiLineText.ImageProvider[imageProvidersList.getSize()]);

				textWidget.updateLineLayout(
						availTextWidth,
						0,
						kpiStr.toString(),
						1,
						true,
						substrFontProviders,
						imageProviders);

			}
		}

		private UaThemeAttrs.ForFont.Provider createFontProviderForKpi(
				final UaKpiValue kpiValue) {
			return new UaThemeAttrs.ForFont.Provider() {

				// The colour is copied when the provider is created, so the font object is built
				// once and reused on every getAttrs call.
				int valueFontColor = kpiValue.getColor();
				private final UaThemeAttrs.ForFont font =
						new UaThemeAttrs.ForFont(
								tileView.kpiValueFont.getFont(),
								valueFontColor);

				public UaThemeAttrs.ForFont getAttrs() {
					return font;
				}

			};
		}

	}

	private final class ThemeAttrsProvider
			implements UaThemeAttrs.ForHomeScreen.Provider {

		final UaHomeScreenTileItemView tileView = UaHomeScreenTileItemView.this;

		public UaThemeAttrs.ForHomeScreen getAttrs() {
			// The lookup is repeated on every call instead of cached, so theme changes reach all
			// dependent providers.
			return tileView.theme.getAttrs().getForHomeScreen(tileView.nestingLevel);
		}

	}

}
