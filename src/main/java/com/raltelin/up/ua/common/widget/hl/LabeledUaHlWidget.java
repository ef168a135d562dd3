/*
 * Base for widgets that show a text label next to or above a value view, with an optional
 * related-tasks button that opens a context menu. The outer class settles the label text, theme
 * attributes and padding at construction. LabeledOnScreenComponent builds a container with a tasks
 * canvas and an optional value canvas, and computes sizes and positions. Subclasses supply the
 * value view's size, layout and off-screen cleanup. Label metrics are cached in LabelLayout and
 * refreshed by getWidthAvailableOnLastLine, so the sizing and layout methods call it before they
 * read any label metric.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.ClassUtil;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.LwUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaMultiLineText;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

abstract class LabeledUaHlWidget extends AbstractUaHlWidget {

	private String label;
	private final UaThemeAttrs.ForTextField textFieldAttrs;
    private final UaThemeAttrs.ForFont.Provider fontAttrsProvider;
	private final UaMultiLineText multiLineText;
	/**
	 * Passed to the multi-line text layout as the line count when the label does not fit on one
	 * line.
	 */
	private static final int NUM_LINES_FOR_LABEL = 2;

	/**
	 * When true, the tasks button counts as enabled even if the context action provider adds no
	 * actions.
	 */
	private final boolean hasAdditionalActions;
	/**
	 * Adds the theme height margin at the top in layout, and twice that margin in the preferred
	 * height.
	 */
	private boolean hasVerticalPadding;

	public LabeledUaHlWidget(Toolkit.WidgetSpec widgetSpec, UaTheme uaTheme,
    		boolean hasAdditionalActions, boolean includeColonIfNotEditable, boolean hasVerticalPadding) {
        super(widgetSpec, uaTheme);

        this.hasAdditionalActions = hasAdditionalActions;

        String labelIfNonEmpty = getLabelIfNonEmpty();
        // A colon is added only for a non-editable widget with a label when
        // includeColonIfNotEditable is set, e.g. "Name" becomes "Name:"; a null label stays null.
        if ((widgetSpec.getIsEditable()) || (labelIfNonEmpty == null) || !includeColonIfNotEditable) {
        	this.label = labelIfNonEmpty;
        } else {
        	this.label = labelIfNonEmpty + ":";
        }

        // Attributes are picked once, by the depth of nesting inside bordered containers.
        this.textFieldAttrs = uaTheme.getAttrs().getForTextField(getNestingLevelInBorderedContainers(this));
        // The label font is read from textFieldAttrs on each call, so multiLineText and paint use
        // the font current at that time.
        this.fontAttrsProvider = new UaThemeAttrs.ForFont.Provider() {
        	public UaThemeAttrs.ForFont getAttrs() { return textFieldAttrs.getLabelFont(); }
        };
        this.multiLineText = new UaMultiLineText(fontAttrsProvider);
        this.hasVerticalPadding = hasVerticalPadding;

    }

    public final WidgetOnScreenComponent getOnScreenComponentIfAny() {
    	return getLabeledOnScreenComponentIfAny();
    }

    /**
     * The on-screen component is told first, so it can relayout if its height changed, before the
     * general value-changed event fires.
     */
    final void fireLeafLabeledValueChangedEvent() {
    	LabeledOnScreenComponent labeledOnScreenComponentIfAny =
    		getLabeledOnScreenComponentIfAny();
    	if (labeledOnScreenComponentIfAny != null) {
    		labeledOnScreenComponentIfAny.fireLeafLabeledValueChangedEvent();
    	}
    	fireValueChangedEvent();
	}

    abstract LabeledOnScreenComponent getLabeledOnScreenComponentIfAny();

    /**
     * Builds and lays out the label, tasks button and value view inside a container widget created
     * under the given parent.
     */
    abstract class LabeledOnScreenComponent extends WidgetOnScreenComponent {

    	private final LabelLayout labelLayout;
    	private final RelatedTaskControlProvider relatedButtonsProvider;

        protected final RelatedTasksControlRenderer relatedTasksRenderer;

    	private final ContainerUaMlWidget containerWidget;
    	private final UaMlWidget tasksWidgetIfAny;
    	private final LwUaMlWidget valueWidgetIfAny;

    	/**
    	 * Set by layout and read by getScrollPostionsIfAny as the start of the value view.
    	 */
    	private int valueY;
    	/**
    	 * Starts at 0, so the first change event with a non-zero preferred height reports a size
    	 * change.
    	 */
    	private int oldLeafHeight;

        protected LabeledOnScreenComponent(ContainerUaMlWidget parentIfAny, UaLlUiPlatform.Painter valueRendererIfAny) {
    		super(parentIfAny);
    		if (parentIfAny == null) {
    			throw new IllegalArgumentException();
    		}

            this.labelLayout = new LabelLayout();
            this.relatedButtonsProvider = new RelatedTaskControlProvider();
            this.relatedTasksRenderer = new RelatedTasksControlRenderer();

        	// The container's painter draws the label, and its child canvases hold the tasks
        	// button and, if a renderer is given, the value.
        	this.containerWidget = parentIfAny.addLwContainerWidget();
        	containerWidget.setPainter(getLabelHlRenderer());

        	LwUaMlWidget tasksWidget = containerWidget.addLwCanvasWidget();
	        tasksWidget.setPainter(relatedTasksRenderer);
	        tasksWidget.setSelectionHandler(new DefaultRelatedTasksSelectionHandler(), null);
	        this.tasksWidgetIfAny = tasksWidget;

	        if (valueRendererIfAny != null) {
	        	this.valueWidgetIfAny = containerWidget.addLwCanvasWidget();
		        valueWidgetIfAny.setPainter(valueRendererIfAny);
	        } else {
	        	this.valueWidgetIfAny = null;
	        }

	        // Copies the outer widget's enablement onto this component.
	        setEnablement(LabeledUaHlWidget.this.getEnablement());
    	}

        public final int getPreferredWidth(int maxWidthHint) {
        	if (!LabeledUaHlWidget.this.getIsVisible()) return 0;

        	// When the tasks button is shown, the component takes the whole hint width so the
        	// button sits at the right edge.
        	if (relatedTasksRenderer.getIsEnabled()) return maxWidthHint;

        	// Called first so the cached label layout matches this width before its metrics are
        	// read.
        	int widthOnLastLine = getWidthAvailableOnLastLine(maxWidthHint);
        	UaThemeAttrs themeAttrs = LabeledUaHlWidget.this.getUaTheme().getAttrs();
        	int marginWidthTotal = 2 * themeAttrs.getWidthMargin();
        	int adjMaxWidth = maxWidthHint - marginWidthTotal;

            int valueWidth = getPreferredWidthOfValueView(adjMaxWidth, widthOnLastLine);
        	// The value width is clamped to the width inside both side margins.
        	valueWidth = valueWidth > adjMaxWidth ? adjMaxWidth : valueWidth;

        	return labelLayout.getControlsWidth() + labelLayout.getWidthOfLastLineOfText() +
        		   themeAttrs.getLabelValueSeparatorWidth() +
        		   valueWidth + themeAttrs.getWidthMargin();
        }

        public final int getPreferredHeight(int width, int maxHeightHint) {
        	if (!LabeledUaHlWidget.this.getIsVisible()) return 0;

        	int widthOnLastLine = getWidthAvailableOnLastLine(width);
        	UaThemeAttrs themeAttrs = LabeledUaHlWidget.this.getUaTheme().getAttrs();
        	int marginWidthTotal = 2 * themeAttrs.getWidthMargin();
        	int adjWidth = width - marginWidthTotal;

            int valueWidth = getPreferredWidthOfValueView(adjWidth, widthOnLastLine);
        	valueWidth = valueWidth > adjWidth ? adjWidth : valueWidth;

            int labelHeight = labelLayout.getTotalHeight();
            // The value may use only the height left after the label.
            int valueHeight = getPreferredHeightOfValueView(valueWidth, widthOnLastLine, maxHeightHint - labelHeight);
        	int marginHeightTotal = 0;

        	if (LabeledUaHlWidget.this.hasVerticalPadding) {
	        	marginHeightTotal = 2 * themeAttrs.getHeightMargin();
        	}

            // If the value fits in the room after the label's last line, both share a row. For
            // example, with 120 free and a value 80 wide, label 16 and value 20 give 20 plus the
            // margins. Otherwise the value is stacked below the label after a separator.
            if (widthOnLastLine >= valueWidth) {
        		return marginHeightTotal + Math.max(labelHeight, valueHeight);
        	}

        	return (labelHeight > 0 ? themeAttrs.getLabelValueSeparatorHeight() : 0) +
        		   labelHeight + valueHeight + marginHeightTotal;
        }

        public final void setOffScreen() {
            // Subclass cleanup runs before the container and its child canvases are removed from
            // the parent.
            setOffScreenImpl();
        	if (parentIfAny != null) {
        		parentIfAny.deleteChildWidget(containerWidget);
        	}
        }

        protected abstract void setOffScreenImpl();

        protected abstract int getPreferredHeightOfValueView(int width, int widthOnLastLine, int maxHeightHint);

        protected abstract int getPreferredWidthOfValueView(int widthAvailable, int widthOnLastLine);

        // includes label and value views
        protected final UaMlWidget getMlWidget() {
        	return containerWidget;
        }

        protected final void layout() {
        	int width = getWidth();

        	// Refreshes the cached label layout for the current width before any label metric is
        	// used.
        	int widthOnLastLine = getWidthAvailableOnLastLine(width);

        	UaThemeAttrs themeAttrs = LabeledUaHlWidget.this.getUaTheme().getAttrs();
        	int marginWidthTotal = 2 * themeAttrs.getWidthMargin();
        	int adjWidth = width - marginWidthTotal;
            int valueWidth = getPreferredWidthOfValueView(adjWidth, widthOnLastLine);
            valueWidth = valueWidth > adjWidth ? adjWidth : valueWidth;

            int labelHeight = labelLayout.getTotalHeight();
            // The value may use only the current height minus the label height.
            int valueHeight = getPreferredHeightOfValueView(valueWidth, widthOnLastLine, getHeight() - labelHeight);

        	int padding = 0;
        	if (LabeledUaHlWidget.this.hasVerticalPadding) {
        		padding = themeAttrs.getHeightMargin();
        	}

        	int x;
        	// A row is as tall as the taller of the controls and the label's last line, and is
        	// raised to the value height when they share the row.
        	int lineHeight = Math.max(labelLayout.getControlsHeight(), labelLayout.getHeightOfLastLineOfText());
        	// Side by side, the value starts after the label's last line and the separator and is
        	// centered in the row. Stacked, it starts at the left margin below the label and the
        	// separator.
        	if (widthOnLastLine >= valueWidth) {
	        	lineHeight = lineHeight < valueHeight ? valueHeight : lineHeight;
	        	x = labelLayout.getWidthOfLastLineOfText() + themeAttrs.getLabelValueSeparatorWidth();
	        	valueY = padding + ((lineHeight - valueHeight) / 2);
	        } else {
	        	x = themeAttrs.getWidthMargin();
	        	valueY = padding + labelHeight + themeAttrs.getLabelValueSeparatorHeight();
	        }

        	// Centers the label block within the row height.
        	labelLayout.yLabelOffset = padding + ((lineHeight - labelHeight) / 2);

        	setValueBounds(x, valueY, valueWidth, valueHeight);

        	// Centers the task icons vertically within the row.
        	int yIcons = padding + ((lineHeight - labelLayout.getControlsHeight()) / 2);

        	if (tasksWidgetIfAny != null) {
        		// The tasks canvas is placed flush with the right edge of the width the label was
        		// laid out for.
        		tasksWidgetIfAny.setFrame(labelLayout.getAllocatedWidth() - labelLayout.getControlsWidth(),
        				yIcons, labelLayout.getControlsWidth(), labelLayout.getControlsHeight());
        	}
        }

        protected final String toString(String indent) {
        	return indent + boundsToString() + " " + ClassUtil.getSimpleName(this.getClass()) +
        		   " (\"" + LabeledUaHlWidget.this.getLabelIfNonEmpty() + "\")";
        }

        protected final ContainerUaMlWidget getWidgetContainer() {
        	return containerWidget;
        }

        protected final UaMlWidget getValueWidgetIfAny() {
        	return valueWidgetIfAny;
        }

        /**
         * Returns scroll stops: the label's stops, or just 0, then a stop every nodeSpacing from
         * linePixelAdj plus valueY, ending at the full scroll distance. It returns null when
         * everything fits.
         */
        protected final int[] getScrollPostionsIfAny(int visibleHeight, int linePixelAdj, int nodeSpacing) {
            int virtualHeight = getHeight();
            int heightToScroll = virtualHeight - visibleHeight;

            if (heightToScroll > 0) {
            	int[] labelScrollPositions = getLabelScrollPostionsIfAny(visibleHeight);
            	int heightLen = labelScrollPositions != null ? labelScrollPositions.length : 1;
            	int currentHeight = linePixelAdj + valueY;

            	// Example: height 200, visible 100, no label stops, valueY 20, adj 0, spacing 30
            	// gives heightToScroll 100, numHeights 1 + 109/30 = 4, and the result [0, 20, 50,
            	// 80, 100].
            	int numHeights = heightLen + (heightToScroll - currentHeight  + (nodeSpacing - 1)) / nodeSpacing;

            	int result[] = new int[numHeights + 1];
            	if (labelScrollPositions == null) {
                    result[0] = 0;
            	} else {
                	System.arraycopy(labelScrollPositions, 0, result, 0, heightLen);
            	}
            	for (int i = heightLen; i < numHeights; i++) {
                    result[i] = currentHeight;
                    currentHeight += nodeSpacing;
                }
                result[numHeights] = heightToScroll;
                return result;
            } else {
            	return null;
            }
        }

        /**
         * Width left on the label's last line after the controls, the label text, the separator
         * and the right margin. For example, 300 - 0 - 60 - 8 - 4 = 228. A wrapped label counts
         * its last line as the full width, so the result is negative and the value is stacked.
         */
        private int getWidthAvailableOnLastLine(int maxWidthTotal) {
        	// The label is re-laid out only when the width or the presence of the controls
        	// changes. The cached layout is reused otherwise.
        	boolean controlsEnabled = relatedTasksRenderer.getIsEnabled();
        	// The comparison checks whether the controls are laid out (non-zero width) against
        	// whether they should now be shown.
        	if ((labelLayout.getAllocatedWidth() != maxWidthTotal) ||
        			((labelLayout.getControlsWidth() != 0) != controlsEnabled)) {
        		labelLayout.layout(maxWidthTotal);
        	}

        	UaThemeAttrs themeAttrs = LabeledUaHlWidget.this.getUaTheme().getAttrs();
        	return (maxWidthTotal - labelLayout.getControlsWidth()) - labelLayout.getWidthOfLastLineOfText() -
                   themeAttrs.getLabelValueSeparatorWidth() - themeAttrs.getWidthMargin();
        }

        protected final UaLlUiPlatform.Painter getLabelHlRenderer() {
        	return labelLayout;
        }

        /**
         * Stops one label line apart, from 0 to the label's overflow. For example, a height margin
         * of 4, label height 48 and visible height 20 give an overflow of 32 and a line of 16, so
         * (32 - 16 + 15) / 16 = 1 and the result is [0, 32].
         */
        private final int[] getLabelScrollPostionsIfAny(int visibleHeight) {
            int virtualHeight = LabeledUaHlWidget.this.getUaTheme().getAttrs().getHeightMargin() +
            		labelLayout.getTotalHeight();
            int heightToScroll = virtualHeight - visibleHeight;
            if ((heightToScroll <= 0) || (visibleHeight <= 0)) return null;

            int nodeSpacing = labelLayout.getHeightOfLastLineOfText();
            int currentHeight = nodeSpacing;
            int numHeights = (heightToScroll - currentHeight  + (nodeSpacing - 1)) / nodeSpacing;
            int result[] = new int[numHeights + 1];
            result[0] = 0;
            for (int i = 1; i < numHeights; i++) {
                result[i] = currentHeight;
                currentHeight += nodeSpacing;
            }
            result[numHeights] = heightToScroll;
            return result;
        }

        private final UaMlWidget getTasksWidgetIfAny() {
        	return tasksWidgetIfAny;
        }

    	/**
    	 * Frames the value canvas if there is one, and always lets the subclass place its own
    	 * widgets in the same rectangle.
    	 */
    	private final void setValueBounds(int x, int y, int width, int height) {
    		if (valueWidgetIfAny != null) {
    			valueWidgetIfAny.setFrame(x, y, width, height);
    		}

    		layoutMlWidgetsIfAny(x, y, width, height);
    	}

    	protected abstract void layoutMlWidgetsIfAny(int x, int y, int width, int height);

    	/**
    	 * Signals a bounds and preferred-size change only when the preferred height differs from
    	 * the last one recorded.
    	 */
    	private final void fireLeafLabeledValueChangedEvent() {
        	int newHeight = getPreferredHeight(getWidth(), getMaxHeightForFlexHeightWidget());
        	if (newHeight != oldLeafHeight) {
	    		boundsChanged();
	    		preferredSizeChanged();
	    		oldLeafHeight = newHeight;
        	}
    	}

        /**
         * Caches the label metrics for one width and also paints the label as the container's
         * painter.
         */
        private final class LabelLayout implements UaLlUiPlatform.Painter {

    		private UaLlUiPlatform.Font font;
    		private int heightOfControls;
    		private int widthOfControls;
    		private int heightOfLabel;
    		private int heightOfLastLineOfLabel;
    		private int widthOfLastLineOfLabel;
    		private int allocatedWidth;
    		private int totalHeight;
    		private boolean isAllOnOneLine;
    		/**
    		 * Written by the component's layout to center the label block in its row.
    		 */
    		private int yLabelOffset = 0;

            public final int getHeightOfLastLineOfText() {
        		return heightOfLastLineOfLabel;
        	}

            public final int getAllocatedWidth() {
        		return allocatedWidth;
        	}

        	public final int getWidthOfLastLineOfText() {
        		return widthOfLastLineOfLabel;
        	}

        	public final int getControlsHeight() {
        		return heightOfControls;
        	}

        	public final int getControlsWidth() {
        		return widthOfControls;
        	}

        	public final int getTotalHeight() {
        		return totalHeight;
        	}

        	public void paint(UaGraphicsContext gc,
                    int x, int y, int w, int h) {
        		// Painting is skipped when there is no label, or when no layout has yet set the
        		// font.
        		if ((label == null) || (font == null) ||
        				(w < 0) || (h < 0)) return;

        		if (isAllOnOneLine) {
            		UaThemeAttrs.ForFont valueTextAttrs =
                		fontAttrsProvider.getAttrs();
            		UaTheme.prepDrawableForText(gc, valueTextAttrs);
            		// Centers a one-line label within totalHeight when the controls are taller
            		// than the text.
            		int textY = (totalHeight - heightOfLabel) / 2;
        			gc.drawText(label, LabeledUaHlWidget.this.getUaTheme().getAttrs().getWidthMargin(),
        					yLabelOffset + textY, gc.getLowLevelUiPlatform().getTextAnchorTopLeft());
        		} else {
        			// A wrapped label is drawn from the lines set up by updateLineLayout in
        			// layout.
        			multiLineText.paint(gc, LabeledUaHlWidget.this.getUaTheme().getAttrs().getWidthMargin(), yLabelOffset);
        		}
        	}

        	private void layout(int width) {
        		allocatedWidth = width;
        		int hPad = LabeledUaHlWidget.this.getUaTheme().getAttrs().getWidthMargin();
        		font = textFieldAttrs.getLabelFont().getFont();

        		// Controls take the image width plus one pad, and none at all when the tasks
        		// button is not enabled.
        		if (relatedTasksRenderer.getIsEnabled()) {
	        		widthOfControls = hPad + relatedTasksRenderer.getContentWidth();
	        		heightOfControls = relatedTasksRenderer.getContentHeight();
        		} else {
        			widthOfControls = 0;
        			heightOfControls = 0;
        		}
        		// Text width is what remains after the controls and a pad on each side, e.g. 300 -
        		// 28 - 8 = 264.
        		int widthWithoutControls = width - widthOfControls - (2 * hPad);

        		// Without a label, only the controls set the height and the value can use the
        		// whole row.
        		if (label == null) {
        			heightOfLabel = heightOfLastLineOfLabel = widthOfLastLineOfLabel = 0;
        			totalHeight = heightOfControls;
        			isAllOnOneLine = true;
        			return;
        		}

	    		int labelwidth = font.getTextWidth(label);
	    		int fontHeight = font.getHeight();
	    		if (labelwidth <= widthWithoutControls) {
	    			heightOfLabel = heightOfLastLineOfLabel = fontHeight;
	    			// The last-line width includes the left pad so that the value starts after it.
	    			widthOfLastLineOfLabel = labelwidth + hPad;
	    			isAllOnOneLine = true;
	    			totalHeight = heightOfControls > fontHeight ? heightOfControls : fontHeight;
	    		} else {
	    			multiLineText.updateLineLayout(widthWithoutControls, 0,
		    				label, LabeledUaHlWidget.NUM_LINES_FOR_LABEL, false);
	    			heightOfLabel = multiLineText.getRequiredHeight();
	    			heightOfLastLineOfLabel = fontHeight;
	    			// Setting the last-line width to the full width leaves no room for the value
	    			// on that line, which forces the stacked layout.
	    			widthOfLastLineOfLabel = width;
	    			isAllOnOneLine = false;
	    			// If the label is taller than the controls, its height is used, plus half the
	    			// amount by which the controls exceed one text line when they are the taller
	    			// of the two. For example, a 32 label, 24 controls and 16 font give 32 + 4 =
	    			// 36. Otherwise the controls' height is used.
	    			totalHeight = heightOfLabel > heightOfControls ? (fontHeight > heightOfControls ?
	    					heightOfLabel : (heightOfLabel + (heightOfControls - fontHeight) / 2)) : heightOfControls;
	    		}
        	}
        }

        /**
         * Key selection acts like pointer selection, and the context menu opens only while the
         * provider reports enabled actions.
         */
        protected final class DefaultRelatedTasksSelectionHandler extends RelatedTasksSelectionHandler {

        	protected DefaultRelatedTasksSelectionHandler() {}

			public void onKeySelect() {
				onPointerSelect();
			}

			public void onPointerSelect() {
				if (relatedButtonsProvider.getContextMenuButtonEnabled()) {
					showContextMenu();
				}
			}
        }

        /**
         * Rebuilds the action list on every query, so the result follows the current context
         * actions without caching.
         */
        private final class RelatedTaskControlProvider {

        	private boolean hasEnabledActions;

        	public boolean getHasEnabledActions() {
        		update();
        		return hasEnabledActions;
        	}

        	public boolean getContextMenuButtonEnabled() {
        		update();
        		return hasEnabledActions;
        	}

        	private void update() {

        		UaMenuActionList actionList = new UaMenuActionList();
                NativeActionCallback actionCallback = LabeledUaHlWidget.this.getWidgetSpec().getContextActionProvider();
                // Actions are requested only when the callback reports that it has some.
                if (actionCallback.getHasActions()) {
                	actionCallback.addActionsToList(actionList, LabeledUaHlWidget.this);
                }
                Action[] actions = actionList.getActions();

        		hasEnabledActions = (hasAdditionalActions ||
        				(actions.length > 0));
        	}
    	}

        /**
         * Draws the related-tasks button, switching to the pressed image while it is held down.
         */
        protected final class RelatedTasksControlRenderer implements UaLlUiPlatform.Painter {

            private final UaLlUiPlatform.Image image;
    		private final UaLlUiPlatform.Image downImage;
    		private boolean isDown;

        	public RelatedTasksControlRenderer() {
    	        super();
    	        this.image = LabeledUaHlWidget.this.getUaTheme().getImageSet().loadRelatedTaskImage(false);
    	        this.downImage = LabeledUaHlWidget.this.getUaTheme().getImageSet().loadRelatedTaskImage(true);
    	        this.isDown = false;
        	}

        	public boolean getIsDown() {
    			return isDown;
    		}

        	/**
        	 * Invalidates the tasks canvas so that the pressed state is redrawn.
        	 */
        	public void setIsDown(boolean isDown) {
    			this.isDown = isDown;
    			UaMlWidget tasksWidget = getTasksWidgetIfAny();
    			if (tasksWidget != null) {
    				tasksWidget.invalidate();
    			}
    		}

        	/**
        	 * The button counts as enabled only while the widget is visible and some action is
        	 * available.
        	 */
        	public boolean getIsEnabled() {
        		return LabeledUaHlWidget.this.getIsVisible() &&
        			   relatedButtonsProvider.getHasEnabledActions();
        	}

    		public void paint(UaGraphicsContext gc,
                    int x, int y, int w, int h) {
    			if (LabeledUaHlWidget.this.getIsVisible() && relatedButtonsProvider.getContextMenuButtonEnabled()) {
    				UaLlUiPlatform.Image imageToUse = isDown ? downImage : image;
    				// The image is stretched to fill the whole graphics context.
    				UaTheme.drawImage(gc, imageToUse, 0, 0,
    	        		gc.getWidth(), gc.getHeight());
    			}
    		}

    		/**
    		 * Content size comes from the normal image, and the pressed image is assumed to fit
    		 * the same frame.
    		 */
    		int getContentHeight() {
    			return image.getHeight();
    		}

    		int getContentWidth() {
    			return image.getWidth();
    		}

    	}

        /**
         * Drives the button's pressed look from pointer down and up, and leaves the action to
         * subclasses.
         */
        protected abstract class RelatedTasksSelectionHandler implements UaInputUtils.SelectionHandler {

    		public final void onDown(int x, int y) {
    			relatedTasksRenderer.setIsDown(true);
    		}

    		public final void onUp(int x, int y) {
    			relatedTasksRenderer.setIsDown(false);
    		}

    		public final boolean getIsDown() {
    			return relatedTasksRenderer.getIsDown();
    		}

    		public abstract void onKeySelect();
    		public abstract void onPointerSelect();
        }
    }

}
