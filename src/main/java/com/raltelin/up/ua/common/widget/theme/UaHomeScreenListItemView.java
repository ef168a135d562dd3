package com.raltelin.up.ua.common.widget.theme;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.kpi.UaKpiValue;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.hl.AbstractUaHlWidget;
import com.raltelin.up.ua.common.widget.hl.UaAnimator;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * An item view that displays a title, an optional status and a group of KPIs that are cycled
 * through on refresh. It is suitable for displaying in a vertical scrolling list of items and
 * supports item decoration via left and right icons.
 * 
 */
public final class UaHomeScreenListItemView extends UaHomeScreenItemView {

    /**
     * KPIs are displayed in groups of at most this many at any one time.
     */
    private static final int MAX_KPIS = 3;
    private final UaThemeAttrs.ForTextField.Provider themeAttrsProvider;
    private final WidgetHighlightProvider highlightProvider;
    private final UaThemeAttrs.ForHomeScreen.Provider homeScreenAttrsProvider;
    private final UaThemeAttrs.ForFont.Provider titleFontAttrsProvider;
    private final UaMultiLineText titleText;
    private final UaThemeAttrs.HighlightArea highlightStyle;
    private final UaThemeAttrs.ForFont.Provider statusFontAttrsProvider;
    private final UaMultiLineText statusText;

    /**
     * Specifies whether the item title and status are laid out on the same line.
     */
    private boolean titleAndStatusShareLine;
    private final UaThemeAttrs.ForFont kpiValueFont;
    private final UaMultiLineText kpiText;
    private final UaMultiLineText kpiNextText;
    private final Renderer renderer;
    private final UaThemeAttrs.ForFont.Provider kpiLabelFontAttrsProvider;
    private int numKpisDisplayed;

    public UaHomeScreenListItemView(Toolkit.Canvas hlWidget, UaHomeScreenItemView.UiModel uiModel,
            Action.Executable defaultActionExecutable, UaTheme theme,
            WidgetHighlightProvider highlightStyleProvider) {
        super(hlWidget, uiModel, defaultActionExecutable, theme);
        if (highlightStyleProvider == null) {
            throw new IllegalArgumentException();
        }
        this.themeAttrsProvider = new ThemeAttrsProvider();
        this.highlightProvider = highlightStyleProvider;
        this.homeScreenAttrsProvider = new HomeScreenAttrsProvider();

        this.titleFontAttrsProvider = new UaThemeAttrs.ForFont.Provider() {
            @Override
            public UaThemeAttrs.ForFont getAttrs() {
                return homeScreenAttrsProvider.getAttrs().getItemTitleFont();
            }
        };
        this.titleText = new UaMultiLineText(titleFontAttrsProvider);
        this.highlightStyle = new UaThemeAttrs.HighlightArea();
        this.statusFontAttrsProvider = new UaThemeAttrs.ForFont.Provider() {
            @Override
            public UaThemeAttrs.ForFont getAttrs() {
                return homeScreenAttrsProvider.getAttrs().getItemStatusFont();
            }
        };
        this.statusText = new UaMultiLineText(statusFontAttrsProvider);
        this.renderer = new Renderer();
        this.kpiLabelFontAttrsProvider = new UaThemeAttrs.ForFont.Provider() {
            @Override
            public UaThemeAttrs.ForFont getAttrs() {
                return homeScreenAttrsProvider.getAttrs().getKpiLabelFont();
            }
        };
        // The value font is read once here, while label, title and status fonts are looked up
        // through providers on each use.
        this.kpiValueFont = homeScreenAttrsProvider.getAttrs().getKpiValueFont();
        this.kpiText = new UaMultiLineText(kpiLabelFontAttrsProvider, false, true);
        this.kpiNextText = new UaMultiLineText(kpiLabelFontAttrsProvider, false, true);
        // Install the renderer so layout and painting go through it.
        setRenderer(renderer);
    }

    /**
     * Overridden to cause the current KPI set to animate off and the next set to animate on.
     */
    @Override
    public void refresh() {
        // Only animate when the group actually changes. If every KPI fits in one group, the next
        // start wraps back to the current start and nothing happens. It also does nothing when
        // there are no KPIs, since both indexes are then -1.
        int nextKpiStartIndex = getNextKpiStartIndex();
        if (nextKpiStartIndex != currKpiStartIndex) {
            // The next group is laid out into the second text before the animation starts, so it
            // can be painted one KPI area below the current group while both slide up.
            renderer.updateKpiLayout(kpiNextText, nextKpiStartIndex);
            // When the animation completes, displayNextKpiGroup swaps the next group into kpiText.
            UaAnimator.DEFAULT.addAnimation(new KpiChangeAnimation(1000),
                new KpiChangeCompletionListener());
        }
    }

    /**
     * Determines the starting index of the next group of KPIs to be shown.
     * 
     * @return The next KPI starting index to be shown, or -1 if there are no KPIs available.
     */
    private int getNextKpiStartIndex() {
        int nextKpiStartIndex;
        // A negative current index stays negative here. The index only advances from a group that
        // is already showing.
        if (currKpiStartIndex < 0 || kpiValuesIfAny == null || kpiValuesIfAny.length == 0) {
            nextKpiStartIndex = -1;
        } else {
            // With 7 KPIs shown 3 at a time, the starts go 0, 3, 6 and then wrap to 0 because 6 +
            // 1 >= 7. If numKpisDisplayed is 0, the index does not advance.
            nextKpiStartIndex = currKpiStartIndex + numKpisDisplayed;
            if (nextKpiStartIndex >= kpiValuesIfAny.length) {
                // Wrap back to the beginning of the array.
                nextKpiStartIndex = 0;
            }
        }
        return nextKpiStartIndex;
    }

    /**
     * Adjusts fields and attributes in preparation for showing the next set of kpis.
     */
    private void displayNextKpiGroup() {
        // Reset the slide offset first so the new current group paints at rest, not shifted up by
        // a full KPI area.
        renderer.clearKpiOffset();
        // This must run before numKpisDisplayed is overwritten, because the next index is derived
        // from the old count.
        currKpiStartIndex = getNextKpiStartIndex();
        numKpisDisplayed = renderer.updateKpiLayout(kpiText, currKpiStartIndex);
        // Emptying the next text drops its required height to 0, so paint stops drawing it.
        this.kpiNextText.updateLineLayout(0, 0, "", 1, false);
        invalidatePainting(false);
    }

    /**
     * A {@code Renderer} subclass that implements layout and painting for the home screen item view
     * content.
     */
    final class Renderer extends UaHomeScreenItemView.AbstractRenderer {

        /**
         * The height used to store the maximum height for the KPI area.
         */
        private int maxKpiHeight;

        /**
         * The width available for item view content excluding any icons, padding, etc.
         */
        private int availTextWidth;

        /**
         * An offset applied when repositioning text relatively by a certain amount quickly for KPI
         * change animations.
         */
        private int kpiYOffset = 0;

        /**
         * Used as the distance the KPI animation slides.
         */
        public int getKpiHeight() {
            return maxKpiHeight;
        }

        public void setKpiYOffset(int kpiYOffset) {
            this.kpiYOffset = kpiYOffset;
        }

        public void clearKpiOffset() {
            this.kpiYOffset = 0;
        }

        @Override
        protected void paintHomeScreenItem(UaGraphicsContext paintingContext, int x, int y,
                int width, int height) {

            // Fill the highlight style before its top padding is read below.
            highlightProvider.provideHighlightStyle(getWidget(), highlightStyle);

            int contextWidth = paintingContext.getWidth();
            int contextHeight = paintingContext.getHeight();

            if (getHasFocus() || getIsSelected()) {
                UaTheme.drawHighlight(paintingContext, theme.getAttrs(), 0, 0, contextWidth,
                    contextHeight, themeAttrsProvider.getAttrs().getFocusColor(),
                    themeAttrsProvider.getAttrs().getFocusColorGradientTop(),
                    themeAttrsProvider.getAttrs().getFocusColorGradientBottom(), highlightStyle);
            }

            UaThemeAttrs.ForTextField attrs = themeAttrsProvider.getAttrs();
            final int hPad = attrs.getHorizontalPadding();
            final int vPad = attrs.getVerticalPadding();
            final int vPadTop = vPad + highlightStyle.getTopPadding();

            UaLlUiPlatform.Image leftIcon = uiModel.getIconIfAny();
            UaLlUiPlatform.Image rightIcon = uiModel.getDecoratorIconIfAny();

            // This outer clip is popped at the end of the method, after the right icon is drawn.
            paintingContext.pushClip(0, 0, contextWidth, contextHeight);
            int curX = hPad;
            int minTextY;
            if (leftIcon != null) {
                int leftIconH = leftIcon.getHeight();
                // Center the icon vertically. A 20px icon in a 60px row is drawn at y = 20.
                paintingContext.drawImage(leftIcon, curX, (contextHeight - leftIconH) >> 1);
                curX += leftIcon.getWidth() + hPad;
            }

            int titleHeight = titleText.getRequiredHeight();
            int kpiHeight = kpiText.getRequiredHeight();
            if (!titleAndStatusShareLine) {
                // Title has its own line.
                minTextY = vPadTop;
            } else {
                // Title and status share the same row; the text block, including any KPIs, is
                // vertically centered.
                int totalTextHeight = titleHeight;
                // The gap and KPI height count only when there are KPIs. This matches the height
                // computed in performLayout.
                if (kpiHeight > 0) {
                    totalTextHeight += vPad + kpiHeight;
                }
                // Example: row 80, title 20, vPad 4, KPIs 30 gives a total of 54 and a top of 13.
                minTextY = (contextHeight - totalTextHeight) >> 1;
            }
            // Set bounds for the text so that we word wrap long text but leave room for the right
            // icon.
            paintingContext.pushBounds(curX, minTextY, availTextWidth, contextHeight);
            // Positions below are relative to the pushed bounds.
            int curY = 0;
            final int boundsX = 0;
            final int boundsY = 0;
            titleText.paint(paintingContext, boundsX, boundsY);
            int statusStartX;
            int statusHeight = statusText.getRequiredHeight();
            if (titleAndStatusShareLine) {
                // Title and status share the same row.
                statusStartX = hPad + titleText.getRequiredWidth();
            } else {
                // Title and status each get their own row.
                statusStartX = 0;
            }
            // On a shared line, the status is centered against the title (title 24, status 16
            // gives y = 4). Otherwise it sits one vPad below the title.
            int statusStartY =
                    titleAndStatusShareLine ? (titleHeight - statusHeight) >> 1 : titleHeight
                            + vPad;
            if (statusHeight > 0) {
                statusText.paint(paintingContext, statusStartX, statusStartY);
                // Only a status on its own row pushes the KPIs down. A shared-line status adds no
                // height.
                if (!titleAndStatusShareLine) {
                    curY += statusHeight + vPad;
                }
            }
            curY += titleHeight + vPad;

            // maxKpiHeight only ever grows. This keeps the KPI area and the slide distance steady
            // when a later group is shorter.
            if (kpiHeight > maxKpiHeight) {
                maxKpiHeight = kpiHeight;
            }
            // Clip to the KPI area so the outgoing and incoming groups are hidden outside it while
            // they slide.
            paintingContext.pushClip(0, curY, availTextWidth, maxKpiHeight);
            if (kpiHeight > 0) {
                kpiText.paint(paintingContext, 0, kpiYOffset + curY);
                if (kpiNextText.getRequiredHeight() > 0) {
                    // The next group sits one KPI area below the current one. As kpiYOffset goes
                    // from 0 to -maxKpiHeight, it lands exactly at curY.
                    int kpiNextY = kpiYOffset + curY + maxKpiHeight;
                    kpiNextText.paint(paintingContext, 0, kpiNextY);
                }
                curY += maxKpiHeight + vPad;
            }
            // Pops the KPI clip and then the text bounds, in reverse order of pushing.
            paintingContext.popClip();
            paintingContext.popBounds();

            // Displays the right icon in the vertical center (if it exists).
            curX += availTextWidth + hPad;
            if (rightIcon != null) {
                int rightIconH = rightIcon.getHeight();
                int rightIconW = rightIcon.getWidth();
                int rightIconStartX;
                int rightIconStartY;
                rightIconStartX = curX;
                rightIconStartY = (contextHeight - rightIconH) >> 1;
                paintingContext.drawImage(rightIcon, rightIconStartX, rightIconStartY);
            }
            paintingContext.popClip();
        }

        @Override
        public void performLayout(int allowedWidth, int allowedHeight,
                Toolkit.CanvasRenderer.LayoutCallback layoutCallback) {

            UaThemeAttrs.ForTextField attrs = themeAttrsProvider.getAttrs();
            final int hPad = attrs.getHorizontalPadding();
            final int vPad = attrs.getVerticalPadding();

            highlightProvider.provideHighlightStyle(getWidget(), highlightStyle);
            final int vPadTop = vPad + highlightStyle.getTopPadding();
            final int vPadBot = vPad + highlightStyle.getBottomPadding();

            UaLlUiPlatform.Image leftIcon = uiModel.getIconIfAny();
            UaLlUiPlatform.Image rightIcon = uiModel.getDecoratorIconIfAny();

            int leftIconH = leftIcon != null ? leftIcon.getHeight() : 0;
            int rightIconH = rightIcon != null ? rightIcon.getHeight() : 0;
            int maxIconH = Math.max(leftIconH, rightIconH);

            // Example: width 320, hPad 8 gives 304. A 32px left icon leaves 264, and a 16px right
            // icon leaves 240 for text.
            final int maxTextWidth = allowedWidth - (hPad << 1);
            availTextWidth = maxTextWidth;
            if (leftIcon != null) {
                availTextWidth -= leftIcon.getWidth() + hPad;
            }
            if (rightIcon != null) {
                availTextWidth -= rightIcon.getWidth() + hPad;
            }

            // Update the width and get the required height for the title.
            titleText.updateLineLayout(availTextWidth, 0, uiModel.getTitle(), 2, false);

            // Lay out the current group of kpis.
            numKpisDisplayed = updateKpiLayout(kpiText, currKpiStartIndex);
            int titleTextH = titleText.getRequiredHeight();
            int kpiTextH = kpiText.getRequiredHeight();
            if (kpiTextH > 0) {
                kpiTextH += vPad;
            }

            // Check to see if the status can fit in the remaining width of the
            // title line.
            int titleLineRemainingWidth = availTextWidth - titleText.getRequiredWidth() - hPad;

            String statusContentStr = uiModel.getStatus();
            // Measure the width the status needs on one line, using the full width, to decide
            // whether it fits beside the title.
            int statusRequiredWidth =
                    statusText.getRequiredWidthForNumLines(allowedWidth, 0, statusContentStr, 1,
                        false);
            int statusTextH;
            // A status that fits in the title line's remaining width shares that line. Otherwise
            // it gets its own row of availTextWidth.
            if (statusRequiredWidth > titleLineRemainingWidth) {
                // The status is too wide to fit in the title line, so we'll let it be laid out on
                // its own line.
                statusText.updateLineLayout(availTextWidth, 0, statusContentStr, 1, false);
                statusTextH = statusText.getRequiredHeight();
                if (statusTextH > 0) {
                    statusTextH += vPad;
                }
                titleAndStatusShareLine = false;
            } else {
                // The status is short enough to fit on the same line as the title.
                statusText.updateLineLayout(titleLineRemainingWidth, 0, statusContentStr, 1, false);
                // A shared-line status adds no height, since it lives inside the title's row.
                statusTextH = 0;
                titleAndStatusShareLine = true;
            }

            // Determine the required height of the home screen widget, making sure we have enough
            // room for the icons.
            int textHeight = titleTextH + statusTextH + kpiTextH;
            // Height is the larger of the icons and the stacked text, plus top and bottom padding.
            // Icons 32 and text 54 give 54 + vPadTop + vPadBot.
            layoutCallback.setExtent(allowedWidth, Math.max(maxIconH, textHeight)
                                                   + (vPadTop + vPadBot));
        }

        /**
         * Lays out as many KPIs from kpiStartIndex as fit on one line, at most MAX_KPIS, and
         * returns that count. It returns 0 when the index is out of range or there are no KPIs.
         */
        private int updateKpiLayout(UaMultiLineText kpiText, int kpiStartIndex) {
            int result;
            if (kpiValuesIfAny != null) {
                if (kpiStartIndex < 0 || kpiStartIndex >= kpiValuesIfAny.length) {
                    // There are no KPIs currently to be shown.
                    result = 0;
                } else {
                    // Start with the max number of KPIs that can be displayed.
                    int numKpisToInclude = Math.min(kpiValuesIfAny.length - kpiStartIndex, MAX_KPIS);
                    // Try the largest group first and drop one KPI per pass until the text no
                    // longer wraps. The string is rebuilt from scratch on each pass.
                    for (; numKpisToInclude > 0; numKpisToInclude--) {
                        StringBuffer kpiStr = new StringBuffer();
                        // Two font runs per KPI. Each provider holds the end offset of its run:
                        // the first ends after "label: " and uses the label font, the second ends
                        // after the value, icon and separator and uses the value font.
                        UaMultiLineText.FontProvider[] substrFontProviders =
                                new UaMultiLineText.FontProvider[numKpisToInclude * 2];

                        // Start with images being empty.
                        WlArrayList imageProvidersList = new WlArrayList(numKpisToInclude);

                        for (int i = 0; i < numKpisToInclude; i++) {

                            UaKpiValue kpiValue = kpiValuesIfAny[kpiStartIndex + i];
                            // Non-breaking spaces keep the label and its value together when
                            // wrapping.
                            String kpiLabel = kpiValue.getLabel().replace(' ', '\u00A0');
                            String kpiValueStr = kpiValue.getValue();
                            kpiStr.append(kpiLabel);
                            // A non-breaking space after the colon keeps the value on the label's
                            // line.
                            kpiStr.append(":\u00A0");

                            // The current index is the current length of the kpi string.
                            substrFontProviders[i * 2] =
                                    new UaMultiLineText.FontProvider(kpiLabelFontAttrsProvider,
                                        kpiStr.length());
                            kpiStr.append(kpiValueStr);

                            // Add any matching icon for the current kpi.
                            UaLlUiPlatform.Image icon =
                                    uiModel.getKpiIconIfAny(kpiValue.getIconNameIfAny());
                            if (icon != null) {
                                // Add the icon immediately after the current kpi value.
                                kpiStr.append('\u00A0');
                                // The image offset points just past the non-breaking space that
                                // follows the value.
                                imageProvidersList.add(new UaMultiLineText.ImageProvider(icon,
                                    kpiStr.length()));

                                // If this is the last icon, then add a final space at the end so
                                // that there's enough room after the final icon when word wrapping
                                // forces a new row of text to be created.
                                if (i == numKpisToInclude - 1) {
                                    kpiStr.append(" ");
                                }
                            }

                            // Additional spaces between kpis.
                            if (i < numKpisToInclude - 1) {
                                kpiStr.append("  ");
                            }
                            // The current index is the current length of the kpi string.
                            substrFontProviders[i * 2 + 1] =
                                    new UaMultiLineText.FontProvider(
                                        createFontProviderForKpi(kpiValue), kpiStr.length());
                        }

                        // Null rather than an empty array when no KPI has an icon.
                        UaMultiLineText.ImageProvider[] providers =
                                imageProvidersList.getIsEmpty() ? null
                                        : (UaMultiLineText.ImageProvider[]) imageProvidersList
                                                .toArray(new UaMultiLineText.ImageProvider[imageProvidersList
                                                        .getSize()]);
                        kpiText.updateLineLayout(availTextWidth, 0, kpiStr.toString(), 1, true,
                            substrFontProviders, providers);

                        // Stop at the first count that fits on one row. A single KPI is accepted
                        // even if it wraps, so the loop never leaves the count at 0.
                        if (!kpiText.isMultiline()) {
                            // Display this many - it fits.
                            break;
                        } else if (numKpisToInclude == 1) {
                            // Just show one - it actually won't fit on one row, but we'll just go
                            // with it anyway.
                            break;
                        }
                    }
                    // At least 1 here, since kpiStartIndex is in range and the loop breaks at 1.
                    result = numKpisToInclude;
                }
            } else {
                // No KPIs to display.
                result = 0;
            }

            return result;
        }

        private UaThemeAttrs.ForFont.Provider createFontProviderForKpi(final UaKpiValue kpiValue) {
            return new UaThemeAttrs.ForFont.Provider() {
                // The color is read once, when the provider is created. Each layout pass creates
                // fresh providers.
                int valueFontColor = kpiValue.getColor();
                private final UaThemeAttrs.ForFont font = new UaThemeAttrs.ForFont(
                        kpiValueFont.getFont(), valueFontColor);

                @Override
                public UaThemeAttrs.ForFont getAttrs() {
                    return font;
                }
            };
        }
    }

    /**
     * A {@code UaAnimator.Animation} implementation that animates KPIs swapping in this text field.
     */
    private final class KpiChangeAnimation implements UaAnimator.Animation {

        private final UaAnimator.LinearInterpolation linearInterpolator;

        /**
         * @param duration
         *            The duration of the animation, in milliseconds.
         */
        public KpiChangeAnimation(long duration) {
            // The slide distance is read when the animation is created, so it uses the KPI height
            // known at that moment.
            this.linearInterpolator =
                    new UaAnimator.LinearInterpolation(0, renderer.getKpiHeight(), duration);
        }

        @Override
        public boolean update() {
            // A negative offset moves both groups upward.
            renderer.setKpiYOffset(linearInterpolator.getInterpolatedValue() * -1);
            // Returns true while the animation should keep running.
            return !linearInterpolator.isDone();
        }
    }

    /**
     * A {@code UaAnimator.CompletionListener} implementation that displays the next set of kpis in
     * this text field.
     */
    private final class KpiChangeCompletionListener implements UaAnimator.CompletionListener {

        @Override
        public void animationCompleted() {
            displayNextKpiGroup();
        }
    }

    /**
     * Widget-aware {@code UaTextField}-specific theme attributes provider.
     */
    private final class ThemeAttrsProvider implements UaThemeAttrs.ForTextField.Provider {

        @Override
        public UaThemeAttrs.ForTextField getAttrs() {
            // Attributes depend on how deeply the widget is nested in bordered containers, so they
            // are looked up on every call.
            return theme.getAttrs().getForTextField(
                AbstractUaHlWidget.getNestingLevelInBorderedContainers(getWidget()));
        }
    }

    /**
     * Widget-aware {@code UaHomeScreenListItemView}-specific theme attributes provider.
     */
    private final class HomeScreenAttrsProvider implements UaThemeAttrs.ForHomeScreen.Provider {

        @Override
        public UaThemeAttrs.ForHomeScreen getAttrs() {
            return theme.getAttrs().getForHomeScreen(
                AbstractUaHlWidget.getNestingLevelInBorderedContainers(getWidget()));
        }
    }
}
