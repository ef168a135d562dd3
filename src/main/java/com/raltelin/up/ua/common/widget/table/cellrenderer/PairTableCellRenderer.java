/*
 * Splits one table cell side by side between two child renderers. getColStats asks both children
 * for stats, caches each child's min-fit width, and returns stats whose widths are the children's
 * sums. paint then divides the cell in proportion to those cached widths, and gives a side that is
 * not compressible at least its cached width when only the other side is compressible. getColStats
 * must therefore run before paint, and each child paints inside its own bounds nested within the
 * cell's bounds.
 */
package com.raltelin.up.ua.common.widget.table.cellrenderer;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface;
import com.raltelin.up.ua.common.widget.table.UaTableModel;

public final class PairTableCellRenderer implements TableCellRenderer {

    /**
     * Column the combined stats report as their data source; it is not read during painting.
     */
    private final UaTableModel.ColDataSource dataSource;

    private final TableCellRenderer left;
    private final TableCellRenderer right;

    // cached (from last getColStats call)
    private int maxLeftSize = 0;
    private int maxRightSize = 0;

    private final boolean leftCompressible;
    private final boolean rightCompressible;

    /**
     * Rejects a null data source or child renderer up front, so getColStats and paint can call the
     * children without checks.
     */
    public PairTableCellRenderer(final UaTableModel.ColDataSource dataSource, final TableCellRenderer left,
                                 final TableCellRenderer right, final boolean leftIsCompressible,
                                 final boolean rightIsCompressible) {
        if ((dataSource == null) || (left == null) || (right == null)) {
            throw new IllegalArgumentException();
        }
        this.dataSource = dataSource;
        this.left = left;
        this.right = right;
        this.leftCompressible = leftIsCompressible;
        this.rightCompressible = rightIsCompressible;
    }

    public ColStatsComputationInterface getColStats(final int generalColWidthHint) {

        final ColStatsComputationInterface leftStats = this.left.getColStats(generalColWidthHint);
        final ColStatsComputationInterface rightStats = this.right.getColStats(generalColWidthHint);

        // Side effect that paint depends on: without this call paint's ratio has a zero sum.
        this.maxLeftSize = leftStats.getMinFitWidth();
        this.maxRightSize = rightStats.getMinFitWidth();

        return new ColStatsComputationInterface() {

            public float getNonEmptyCellLabelWidthStdDev() {
                return leftStats.getNonEmptyCellLabelWidthStdDev() + rightStats.getNonEmptyCellLabelWidthStdDev();
            }

            public float getNonEmptyCellLabelWidthMean() {
                return leftStats.getNonEmptyCellLabelWidthMean() + rightStats.getNonEmptyCellLabelWidthMean();
            }

            public int getMinFitWidth() {
                return leftStats.getMinFitWidth() + rightStats.getMinFitWidth();
            }

            public int getMedianNonEmptyCellLabelWidth() {
                return leftStats.getMedianNonEmptyCellLabelWidth() + rightStats.getMedianNonEmptyCellLabelWidth();
            }

            public int getMaxCellLabelWidth() {
                return leftStats.getMaxCellLabelWidth() + rightStats.getMaxCellLabelWidth();
            }

            public int getFullFitWidth() {
                return leftStats.getFullFitWidth() + rightStats.getFullFitWidth();
            }

            // Reports the pair as fully non-empty, whatever the children's own fractions are.
            public float getFractionNonEmpty() {
                return 1;
            }

            public UaTableModel.ColDataSource getDataSource() {
                return PairTableCellRenderer.this.dataSource;
            }
        };

    }

    public void paint(final UaGraphicsContext g, final int cellX, final int cellY, final int cellW, final int cellH, final int rowId) {

        // Integer split, e.g. cached widths 30 and 70 with cellW 50 give leftW 30*50/100 = 15 and
        // rightW 35; if only the right side is compressible, leftW is raised to 30 and rightW
        // drops to 20.
        final int sumOfPrefMax = this.maxLeftSize + this.maxRightSize;
        int leftW = this.maxLeftSize * cellW / sumOfPrefMax;
        int rightW = cellW - leftW;

        if (leftCompressible != rightCompressible) {
            // should prioritize the left
            if (rightCompressible) {
                if (leftW < this.maxLeftSize) {
                    leftW = this.maxLeftSize;
                    rightW = cellW - leftW;
                }
            } else {
                if (leftCompressible) {
                    // should prioritize the right
                    if (rightW < this.maxRightSize) {
                        rightW = this.maxRightSize;
                        leftW = cellW - rightW;
                    }
                } else {
                    // use width ratios
                }
            }
        }

        // Child offsets below are relative to this cell bounds: the left child starts at 0 and the
        // right one at leftW.
        g.pushBounds(cellX, cellY, cellW, cellH);

        g.pushBounds(0, 0, leftW, cellH);
        this.left.paint(g, 0, 0, leftW, cellH, rowId);
        g.popBounds();

        g.pushBounds(leftW, 0, rightW, cellH);
        this.right.paint(g, leftW, 0, rightW, cellH, rowId);
        g.popBounds();

        g.popBounds();
    }

}
