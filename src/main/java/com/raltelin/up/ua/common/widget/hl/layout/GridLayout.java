/*
 * Arranges children in a grid of equal-width columns, asking a NumColumnsProvider for the column
 * count on each call so the count can change with orientation. Cell width comes from
 * computeChildWidth, and the theme's width margin doubles as the vertical gap between rows. layout
 * places each child in its cell row by row, and getPreferredHeight sizes the same rows.
 * getDecorators reads back the bounds that layout set in order to place separator lines, so its
 * output follows the last layout. Each child is expected to be on screen, because its on-screen
 * component is used without a null check.
 */
package com.raltelin.up.ua.common.widget.hl.layout;

import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.hl.AbstractUaHlWidget;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

/**
 * A simple layout engine for laying out children left-to-right, top-to-bottom.
 * The theme's width margin is left between horizontally and vertically adjacent children.
 */
public final class GridLayout implements Toolkit.Container.LayoutAlgorithm {

    // ------------------------------------------------------
    // Fields

    private final UaThemeAttrs themeAttrs;
    /**
     * Queried afresh in each method; the count must be at least 1, since computeChildWidth divides
     * by it.
     */
    private final NumColumnsProvider numColumnsProvider;
    /**
     * If either flag is set the grid is decorated, and getDecorators then produces both horizontal
     * and vertical separators whichever flag was set.
     */
    private final boolean hasHorizontalSeparators;
    private final boolean hasVerticalSeparators;

    // ------------------------------------------------------
    // Construction

    public GridLayout(UaThemeAttrs themeAttrs, NumColumnsProvider numColumns, boolean hasHorizontalSeparators, boolean hasVerticalSeparators) {
        this.themeAttrs = themeAttrs;
        this.numColumnsProvider = numColumns;
        this.hasHorizontalSeparators = hasHorizontalSeparators;
        this.hasVerticalSeparators = hasVerticalSeparators;
    }

    /**
     * A grid with no separator lines.
     */
    public GridLayout(UaThemeAttrs themeAttrs, NumColumnsProvider numColumns) {
        this(themeAttrs, numColumns, false, false);
    }

    // ------------------------------------------------------
    // Layout

    public void layout(AbstractUaHlWidget[] children, int width, int height,
            int componentMaxHeight, UaThemeAttrs attrs, UaThemeAttrs.ForContainer containerAttrs) {
        int numColumns = numColumnsProvider.getNumColumns();
        int numChildren = children.length;
        int widthSep = themeAttrs.getWidthMargin();
        int heightSep = widthSep;
        // All cells share this width, and the cursor advances by the full cell width even for
        // narrower children, so the columns line up.
        int componentMaxWidth = computeChildWidth(width);
        int cellX = widthSep;
        int cellY = heightSep;
        int maxCellHeightInRow = 0;
        for (int i=0; i < numChildren; ++i) {
            // On each new row the cursor moves down by the gap plus the tallest preferred height
            // in the previous row, then returns to the left margin. With margin 10 and a first row
            // whose tallest child prefers 50, the second row starts at y = 10 + 10 + 50 = 70.
            if (i > 0 && (i % numColumns) == 0) {
                cellY += heightSep + maxCellHeightInRow;
                maxCellHeightInRow = 0;
                cellX = widthSep;
            }
            AbstractUaHlWidget child = children[i];
            AbstractUaHlWidget.WidgetOnScreenComponent onScreenWidget = child.getOnScreenComponentIfAny();
            int componentPreferredWidth =
                onScreenWidget.getPreferredWidth(componentMaxWidth);
            int componentPreferredHeight =
                onScreenWidget.getPreferredHeight(componentMaxWidth, componentMaxHeight);
            // Bounds are clamped to the cell width and to componentMaxHeight, but the row height
            // tracked below uses the unclamped preferred height.
            int componentWidth = Math.min(componentPreferredWidth, componentMaxWidth);
            int componentHeight = Math.min(componentPreferredHeight, componentMaxHeight);
            onScreenWidget.setBounds(cellX, cellY, componentWidth, componentHeight, componentMaxHeight);
            cellX += componentMaxWidth + widthSep;
            if (componentPreferredHeight > maxCellHeightInRow) {
                maxCellHeightInRow = componentPreferredHeight;
            }
        }
    }

    /**
     * Uses the same row breaks as layout, but measures each child against availableHeight. The
     * pass at i == 0 adds one gap with a row height of zero.
     */
    public int getPreferredHeight(AbstractUaHlWidget[] children,
                                  int availableWidth, int availableHeight, int componentMaxHeight,
                                  UaThemeAttrs attrs, UaThemeAttrs.ForContainer containerAttrs) {
        int numChildren = children.length;
        if (numChildren == 0) {
            return 0;
        }
        int numColumns = numColumnsProvider.getNumColumns();
        int widthSep = themeAttrs.getWidthMargin();
        int heightSep = widthSep;
        int componentMaxWidth = computeChildWidth(availableWidth);
        int height = heightSep;
        int maxHeightForRow = 0;
        for (int i=0; i < numChildren; ++i) {
            if ((i % numColumns) == 0) {
                height += heightSep + maxHeightForRow;
                maxHeightForRow = 0;
            }
            AbstractUaHlWidget child = children[i];
            AbstractUaHlWidget.WidgetOnScreenComponent onScreenWidget = child.getOnScreenComponentIfAny();
            int preferredHeight =
                onScreenWidget.getPreferredHeight(componentMaxWidth, availableHeight);
            if (preferredHeight > maxHeightForRow) {
                maxHeightForRow = preferredHeight;
            }
        }
        // Example: margin 10, two columns and four children whose rows peak at 50 and 40. The
        // running height goes 10, then 20 at i=0, then 80 at i=2, and the result is 80 + 10 + 40 +
        // 10 = 140.
        return height + (heightSep + maxHeightForRow + heightSep);
    }

    /**
     * The grid claims the full offered width whatever its children prefer.
     */
    public int getPreferredWidth(AbstractUaHlWidget[] children, int availableWidth, UaThemeAttrs attrs,
                                 UaThemeAttrs.ForContainer containerAttrs) {
        return availableWidth;
    }

    public boolean getIsDecorated() {
        return hasHorizontalSeparators || hasVerticalSeparators;
    }

    public boolean getHasBorder() {
        return false;
    }

    public Toolkit.Container.Decorator[] getDecorators(
            int width, int height, AbstractUaHlWidget[] children, UaThemeAttrs attrs,
            UaThemeAttrs.ForContainer containerAttrs) {
        Toolkit.Container.Decorator[] decorators;
        if (getIsDecorated()) {
            int numCols = numColumnsProvider.getNumColumns();
            // The array is sized as an upper bound, numCols*(n-1) + (numCols-1)*n. With 2 columns
            // and 4 children that gives 10 slots, of which 4 are written: one vertical separator
            // in the first row, then one horizontal plus one horizontal and one vertical in the
            // second. Slots past the last written index stay null.
            decorators = new Toolkit.Container.Decorator[Math.max(0, numCols * (children.length - 1) + (numCols - 1) * children.length)];
            int i = 0;
            // Only complete rows are visited, so with 5 children in 2 columns the fifth child gets
            // no separators.
            for (int rowI=0; rowI < (children.length / numCols); ++rowI) {
                for (int colI=0; colI < numCols; ++colI) {
                    AbstractUaHlWidget child = children[rowI * numCols + colI];
                    AbstractUaHlWidget.WidgetOnScreenComponent childOnScreen = child.getOnScreenComponentIfAny();
                    int childWidth = childOnScreen.getWidth();
                    int childHeight = childOnScreen.getHeight();
                    // Children laid out with zero or negative width or height get no separators
                    // and use no slots.
                    if (childWidth <= 0 || childHeight <= 0) {
                        continue;
                    }
                    int childX = childOnScreen.getX();
                    int childY = childOnScreen.getY();
                    // Each separator sits on the child's own top or left edge, not in the middle
                    // of the gap between cells.
                    if (rowI > 0) {
                        // Separator above
                        decorators[i++] = new Toolkit.Container.Decorator.HorizontalSeparator(childX, childY, childWidth);
                    }
                    if (colI > 0) {
                        // Separator to the left
                        decorators[i++] = new Toolkit.Container.Decorator.VerticalSeparator(childX, childY, childHeight);
                    }
                }
            }
        } else {
            decorators = new Toolkit.Container.Decorator[0];
        }
        return decorators;
    }

    // ------------------------------------------------------
    // Helper methods

    private int computeChildWidth(int width) {
        int numColumns = numColumnsProvider.getNumColumns();
        int widthSep = themeAttrs.getWidthMargin();
        int totalSepWidth = (numColumns + 1) * widthSep;
        int cellsTotalWidth = width - totalSepWidth;
        // A margin is subtracted before, between and after the columns, and the rest is split
        // evenly with integer division. For example, width 300 with 3 columns and margin 10 gives
        // (300 - 40) / 3 = 86, which leaves 2 pixels unused at the right.
        int cellWidth = cellsTotalWidth / numColumns;

        return cellWidth;
    }

    // ------------------------------------------------------
    // Inner classes
    public static interface NumColumnsProvider {
        /**
         * Called by computeChildWidth, layout, getPreferredHeight and getDecorators, so an
         * implementation can return a different count from one call to the next.
         */
        public int getNumColumns();
    }

    public static final class DefaultNumColumnsProvider implements NumColumnsProvider {

        private UaThemeAttrs.ForHomeScreen themeAttrs;

        public DefaultNumColumnsProvider(UaThemeAttrs.ForHomeScreen themeAttrs) {
            this.themeAttrs = themeAttrs;
        }

        @Override
        public int getNumColumns() {
            Device deviceProps = Platform.getInstance().getDevice();
            // Portrait means the content area is taller than it is wide, and a square area counts
            // as landscape.
            return deviceProps.getMaxContentHeight() > deviceProps.getMaxContentWidth() ?
                    themeAttrs.getNumColumnsPortrait() : themeAttrs.getNumColumnsLandscape();
        }

    }
}
