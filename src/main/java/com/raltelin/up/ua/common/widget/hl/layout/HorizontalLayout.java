/*
 * Flows children left to right and wraps them onto a new line when the next child would cross the
 * right margin. layout measures each on-screen child, clamping its width to the space between the
 * side margins. It then hands each finished line to layoutLine, which places the children edge to
 * edge; when centering is on, layoutLine centres the line horizontally and each child vertically
 * within it. getContentHeight repeats the same wrap test to size the container, and
 * getContentWidth sums the preferred widths. Children that have no on-screen component are skipped
 * in every method.
 */
package com.raltelin.up.ua.common.widget.hl.layout;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.hl.AbstractUaHlWidget;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

/**
 * Layout which places children left to right, wrapping onto further lines, inside the
 * theme's width and height margins.
 *
 */
public class HorizontalLayout implements Toolkit.Container.LayoutAlgorithm {

    // ------------------------------------------------------
    // Fields

    private final boolean centerContent;

    // ------------------------------------------------------
    // Construction

    /**
     * Create a layout.
     * @param centerContent true to center each line of children within the bounds
     */
    public HorizontalLayout(boolean centerContent) {
        // The flag also sets the preferred width: a centering layout claims all the width it is
        // offered.
        this.centerContent = centerContent;
    }

    // ------------------------------------------------------
    // Layout
    
    public void layout(AbstractUaHlWidget[] children, int width, int height, int maxComponentHeight,
                       UaThemeAttrs themeAttrs, UaThemeAttrs.ForContainer containerAttrs) {
        // Only the first line is pushed down by the height margin; later lines stack directly
        // below it with no gap.
        int y = themeAttrs.getHeightMargin();

        int numChildren = children.length;
        int lineStartI = 0;
        int lineWidth = themeAttrs.getWidthMargin();
        int lineHeight = 0;
        int maxChildWidth = width - themeAttrs.getWidthMargin() * 2;
        // Sizes are stored by child index so layoutLine can place a finished line without
        // measuring again; skipped children keep 0.
        int[] componentWidths = new int[numChildren];
        int[] componentHeights = new int[numChildren];
        for (int i = 0; i < numChildren; ++i) {
            AbstractUaHlWidget child = children[i];
            AbstractUaHlWidget.WidgetOnScreenComponent onScreenWidget = child.getOnScreenComponentIfAny();
            if (onScreenWidget != null) {
                componentWidths[i] = Math.min(
                        onScreenWidget.getPreferredWidth(maxChildWidth), maxChildWidth);
                componentHeights[i] =
                    onScreenWidget.getPreferredHeight(componentWidths[i], maxComponentHeight);
                // The line's left margin, its children so far, this child and a right margin must
                // all fit. Widths are clamped to width minus both margins, so a child on a fresh
                // line always passes this test.
                final int nextLineWidth = lineWidth + componentWidths[i] + themeAttrs.getWidthMargin();
                // Example with width 100 and margin 5 and widths 40, 40, 30: the test gives 50 and
                // then 90 for the first two children, and 120 for the third. So children 0 and 1
                // form a line reported as 90 wide, and child 2 starts the next line.
                if (nextLineWidth > width) {
                    layoutLine(children, width, height, lineStartI, i, componentWidths, componentHeights,
                        themeAttrs.getWidthMargin(), y, lineWidth + themeAttrs.getWidthMargin(), lineHeight);
                    // The current child opens the new line, so its height seeds lineHeight, and
                    // its width is added below.
                    lineStartI = i;
                    // next line
                    lineWidth = themeAttrs.getWidthMargin();
                    y += lineHeight;
                    lineHeight = componentHeights[i];
                } else {
                    if (componentHeights[i] > lineHeight) {
                        lineHeight = componentHeights[i];
                    }
                }
                // No margin is added between children, which matches layoutLine placing them edge
                // to edge.
                lineWidth += componentWidths[i];
            }
        }
        // Flushes the last line. With no children, both range ends are 0, and layoutLine returns
        // without placing anything.
        layoutLine(children, width, height, lineStartI, numChildren, componentWidths, componentHeights,
            themeAttrs.getWidthMargin(), y, lineWidth + themeAttrs.getWidthMargin(), lineHeight);
    }
    
    public int getPreferredHeight(AbstractUaHlWidget[] children, int availableWidth, int availableHeight,
                                  int componentMaxHeight, UaThemeAttrs themeAttrs, UaThemeAttrs.ForContainer containerAttrs) {
        return getContentHeight(children, availableWidth, availableHeight, componentMaxHeight, themeAttrs, containerAttrs);
    }

    public int getPreferredWidth(AbstractUaHlWidget[] children, int availableWidth, UaThemeAttrs themeAttrs,
                                 UaThemeAttrs.ForContainer containerAttrs) {
        return !centerContent ? getContentWidth(children, availableWidth, themeAttrs) : availableWidth;
    }

    public boolean getIsDecorated() {
        return false;
    }

    public boolean getHasBorder() {
        return false;
    }

    public Toolkit.Container.Decorator[] getDecorators(
            int width, int height, AbstractUaHlWidget[] children, UaThemeAttrs themeAttrs,
            UaThemeAttrs.ForContainer containerAttrs) {
        return new Toolkit.Container.Decorator[0];
    }

    // ------------------------------------------------------
    // Utility

    /**
     * Compute the vertical space needed to render the children, using the theme's
     * margins for width and height.
     */
    public static int getContentHeight(AbstractUaHlWidget[] children, int availableWidth, int availableHeight,
                                       int componentMaxHeight, UaThemeAttrs themeAttrs, UaThemeAttrs.ForContainer containerAttrs) {
        int contentWidth = availableWidth - themeAttrs.getWidthMargin() * 2;
        int numChildren = children.length;
        if (numChildren == 0) {
            return 0;

        }
        // Starts with the top and bottom margins and, like layout, stacks the lines with no gap
        // between them.
        int totalHeight = themeAttrs.getHeightMargin() * 2;
        int maxLineHeight = 0;
        int lineWidth = themeAttrs.getWidthMargin() * 2;
        for (int i = 0; i < numChildren; ++i) {
            AbstractUaHlWidget child = children[i];
            AbstractUaHlWidget.WidgetOnScreenComponent onScreenWidget = child.getOnScreenComponentIfAny();
            if (onScreenWidget != null) {
                int childWidth = onScreenWidget.getPreferredWidth(contentWidth);
                int childHeight =
                    onScreenWidget.getPreferredHeight(contentWidth, componentMaxHeight);
                lineWidth += childWidth;
                // The wrap rule matches layout: two margins plus the line's widths must not exceed
                // availableWidth, though here the widths are not clamped. Example: availableWidth
                // 100, margins 5, widths 40, 40, 30 with heights 20, 25, 15. The first line closes
                // at 120, giving 10 + 25 = 35, and the last line adds 15, for a total of 50.
                if (lineWidth > availableWidth) {
                    totalHeight += maxLineHeight;
                    maxLineHeight = childHeight;
                    lineWidth = themeAttrs.getWidthMargin()*2 + childWidth;
                } else {
                    if (childHeight > maxLineHeight) {
                        maxLineHeight = childHeight;
                    }
                }
            }
        }
        if (lineWidth >= themeAttrs.getWidthMargin() * 2) {
            totalHeight += maxLineHeight;
        }

        if (totalHeight <= themeAttrs.getHeightMargin() * 2) {
            // no children wanted any height ... don't ask for any margin
            totalHeight = 0;
        }

        return totalHeight;
    }

    /**
     * Compute the width consumed to satisfy all preferred child widths.
     */
    public static int getContentWidth(AbstractUaHlWidget[] children, int componentMaxWidth, UaThemeAttrs themeAttrs) {
        int totalWidth = 0;
        int numChildren = children.length;
        for (int i = 0; i < numChildren; ++i) {
            AbstractUaHlWidget child = children[i];
            AbstractUaHlWidget.WidgetOnScreenComponent onScreenWidget = child.getOnScreenComponentIfAny();
            // Children not on screen are skipped, as in layout.
            if (onScreenWidget == null) {
                continue;
            }
            int width = onScreenWidget.getPreferredWidth(componentMaxWidth);
            totalWidth += width;
            // A margin follows each measured child except the one at the last index, and there are
            // no outer margins; widths 30 and 20 with margin 5 give 55.
            if (i != numChildren - 1) {
                totalWidth += themeAttrs.getWidthMargin();
            }
        }
        return totalWidth;
    }

    // ------------------------------------------------------
    // Private helpers
    
    private void layoutLine(AbstractUaHlWidget[] children, int width, int height,
                           int lineStartI, int i, int[] componentWidths, int[] componentHeights,
                           int x, int lineStartY, int lineWidth, int lineHeight) {
        // Skips an empty range, as when there are no children.
        if (lineStartI < 0 || i <= lineStartI) {
            return;
        }
        if (centerContent) {
            x += (width - lineWidth) / 2;
        } 
        for (int j = lineStartI; j < i; ++j) {
            AbstractUaHlWidget child = children[j];
            AbstractUaHlWidget.WidgetOnScreenComponent onScreenWidget = child.getOnScreenComponentIfAny();
            if (onScreenWidget != null) {
                // Centering also centres each child vertically within the line's height; otherwise
                // the children are top-aligned.
                final int y = centerContent ?
                    lineStartY + (lineHeight - componentHeights[j])/2 : lineStartY;
                onScreenWidget.setBounds(x, y, componentWidths[j], componentHeights[j], lineHeight);
                x += componentWidths[j];
            }
        }
    }
}
