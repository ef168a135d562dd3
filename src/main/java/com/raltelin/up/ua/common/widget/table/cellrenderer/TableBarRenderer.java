/*
 * Paints a numeric cell as a right-aligned label followed by a horizontal bar whose length is
 * proportional to the value, with zero placed so that negative and positive bars share one scale.
 * The column must be a NumericColDataSource, because paint takes the column's min and max from it.
 * Column stats come from a ColStatsComputation that measures cells through this renderer's
 * getPreferredWidth and getPreferredHeight; getColStats widens those stats by a share of the width
 * hint to leave room for the bar. Each row's bar uses one gradient color pair, chosen by row id.
 */
package com.raltelin.up.ua.common.widget.table.cellrenderer;

import com.raltelin.up.ua.common.chart.ChartViewUtils;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.widget.table.ColStatsComputation;
import com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface;
import com.raltelin.up.ua.common.widget.table.UaTableModel;
import com.raltelin.up.ua.common.widget.table.UaTableModelImpl;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uam.data.UaFormattedValue;

public final class TableBarRenderer implements TableCellRenderer, ColStatsComputation.SizeProvider {
    /**
     * A temp util for use during painting.
     */
    private final UaFormattedValue formattedValue = new UaFormattedValue();

    /**
     * Gradient color pairs indexed by row id modulo their count; index 0 is the gradient's start
     * color and index 1 its end color.
     */
    private final int[][] dimGradientColors;

    private final UaTheme theme;
    private final UaThemeAttrs.ForTable tableAttrs;
    private UaTableModel.ColDataSource column;
    private ColStatsComputation colStats;

    public TableBarRenderer(final UaTheme theme, final UaTableModel.ColDataSource column, UaThemeAttrs.ForTable tableAttrs) {
        this.dimGradientColors = ChartViewUtils.getDimValueGradientColors(ChartViewUtils.COLOR__DIM_GRADIENT_VALUES_START.length);
        this.theme = theme;
        this.tableAttrs = tableAttrs;
        this.column = column;
        Platform pf = Platform.getInstance();
        final Device device = pf.getDevice();
        final int contentWidth = device.getMaxContentWidth();
        final int contentHeight = device.getMaxContentHeight();
        // Passes this renderer as the size provider, so the stats measure labels through
        // getPreferredWidth, and passes the larger of the device's maximum content width and
        // height.
        this.colStats = new ColStatsComputation(tableAttrs, this, column, theme.getImageNameSet().getTableHeaderSortArrowSize(),
                                                pf.getEventThreadManager().getTimer(), Math.max(contentWidth, contentHeight));
    }

    public void paint(final UaGraphicsContext g, final int cellX, final int cellY, final int cellW, final int cellH, final int rowId) {

        final int colPadPx = this.tableAttrs.getColumnPadding();

        UaTableModelImpl.NumericColDataSource ds = (UaTableModelImpl.NumericColDataSource) this.column;
        ds.getCellFormattedValue(this.formattedValue, rowId);
        // The undecorated delegate's widest label, without the bar allowance that getColStats
        // adds, so the text area is exactly as wide as the longest label.
        int numericDisplayW = this.colStats.getMaxCellLabelWidth();

        final int canvasW = g.getWidth();
        // Colors cycle over rows, e.g. with 4 pairs rows 1 and 5 share a gradient.
        final int[] leftRightColorArr = this.dimGradientColors[rowId % this.dimGradientColors.length];

        double maxVal = ds.getMaxValue();
        double minVal = ds.getMinValue();

        // Non-finite bounds are replaced so the scale factor below works on finite numbers; an
        // infinite max becomes Double.MAX_VALUE and a NaN bound becomes 0.
        if (Double.isInfinite(maxVal)) {
            maxVal = Double.MAX_VALUE;
        }
        if (Double.isNaN(maxVal)) {
            maxVal = 0;
        }

        if (Double.isInfinite(minVal)) {
            minVal = minVal > 0 ? Double.MAX_VALUE : -Double.MAX_VALUE;
        }
        if (Double.isNaN(minVal)) {
            minVal = 0;
        }

        // set default font & color attrs
        final UaThemeAttrs.ForFont fontAttrs = this.tableAttrs.getFontAttrs();

        // Alpha is forced opaque because font colors are given as RGB only.
        g.setColor(fontAttrs.getColor() | 0xff000000);
        g.setFont(fontAttrs.getFont());

        // compute width for barchart area
        final int symmetricTextW = canvasW - numericDisplayW - colPadPx;

        final int leftTextW = canvasW - (symmetricTextW + colPadPx);

        final double value = ds.getCellNumericValue(this.formattedValue, rowId);

        // Zero means the value carries no color of its own, so the font color set above is kept.
        final int overrideColor = formattedValue.getRgbColorOrZero();
        if (overrideColor != 0) {
            g.setColor(0xff000000 | overrideColor);
        }

        // taking care of cases of {+-}infinity and NaN
        final double numValue = Double.isNaN(value) ? 0 : Double.isInfinite(value) ? (value > 0 ? maxVal : minVal) : value;

        // compute left-max (lmax) and right-max (rmax) and canvas fraction (f) transl=x-coord of the 0-point;
        final double lmax = minVal < 0 ? minVal : 0;
        final double rmax = maxVal > 0 ? maxVal : 0;
        // With min -20 and max 50 the span is 70 and factor 2; transl = 50 - (-40) + 10 = 100 is
        // the zero point, so value 25 draws from 100 to 150 and value -10 draws from 80 to 100.
        final double factor = ((double) symmetricTextW) / (rmax - lmax); // scale

        // lmax is never positive and rmax never negative, so the axis always includes zero.
        final int transl = leftTextW - ((int) (factor * lmax)) + colPadPx;
        final int barWidth = (int) (factor * numValue);

        renderText(g, leftTextW, this.formattedValue.getValue());

        // A negative bar is drawn leftward from zero by moving its start and using a positive
        // width.
        if (barWidth >= 0) {
            renderBar(g, transl, barWidth, leftRightColorArr);
        } else {
            renderBar(g, transl + barWidth, -barWidth, leftRightColorArr);
        }
    }

    /**
     * {@inheritDoc}
     */

    public int getPreferredWidth(final int row) {
        // Label width plus column padding; this is what the shared ColStatsComputation measures.
        column.getCellFormattedValue(formattedValue, row);
        return tableAttrs.getFontAttrs().getFont().getTextWidth(formattedValue.getValue()) + tableAttrs.getColumnPadding();
    }

    /**
     * {@inheritDoc}
     */
    public int getPreferredHeight(final int row) {
        return tableAttrs.getFontAttrs().getFont().getHeight();
    }

    private void renderBar(final UaGraphicsContext g, final int transl, final int barWidth, final int[] leftRightColorArr) {

        final int rowPad = this.tableAttrs.getRowPadding();
        // Bar is inset by the row padding above and below, with the gradient running vertically
        // across it.
        final int barH = g.getHeight() - 2 * rowPad;

        g.setColor(0xffffffff);
        g.setLinearGradient(0, rowPad, 0, barH, leftRightColorArr[0], leftRightColorArr[1]);
        g.fillRect(transl, rowPad, barWidth, barH);
        // The theme renderer draws its own decoration over the gradient fill.
        this.theme.getRenderer().drawTableBar(g, transl, rowPad, barWidth, barH);
    }

    private void renderText(final UaGraphicsContext g, final int w, final String label) {

        final int textH = g.getFont().getHeight();
        // Centers the label vertically, and the top-right anchor aligns its right edge to w.
        final int textY = (g.getHeight() - textH) / 2;

        g.drawText(label, w, textY, g.getLowLevelUiPlatform().getTextAnchorTopRight());
    }

    public ColStatsComputationInterface getColStats(final int generalColWidthHint) {

        // Let the delegate compute. We just need to adjust for the bars.
        final ColStatsComputationInterface delegateStats = this.colStats;

        // Bar allowance, e.g. a hint of 400 adds 50 px to every width statistic.
        final int prefBarWidth = generalColWidthHint / 8;

        return new ColStatsComputationInterface() {

            public float getNonEmptyCellLabelWidthStdDev() {
                // Standard deviation and non-empty fraction are returned unchanged, since adding a
                // constant width to every cell shifts the mean but not the spread.
                return delegateStats.getNonEmptyCellLabelWidthStdDev();
            }

            public float getNonEmptyCellLabelWidthMean() {
                return delegateStats.getNonEmptyCellLabelWidthMean() + prefBarWidth;
            }

            public int getMinFitWidth() {
                return delegateStats.getMinFitWidth() + prefBarWidth;
            }

            public int getMedianNonEmptyCellLabelWidth() {
                return delegateStats.getMedianNonEmptyCellLabelWidth() + prefBarWidth;
            }

            public int getMaxCellLabelWidth() {
                return delegateStats.getMaxCellLabelWidth() + prefBarWidth;
            }

            public int getFullFitWidth() {
                return delegateStats.getFullFitWidth() + prefBarWidth;
            }

            public float getFractionNonEmpty() {
                return delegateStats.getFractionNonEmpty();
            }

            public UaTableModel.ColDataSource getDataSource() {
                return TableBarRenderer.this.column;
            }
        };
    }


}
