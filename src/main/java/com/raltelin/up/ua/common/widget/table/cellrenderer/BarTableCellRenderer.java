/*
 * Draws a numeric cell as a horizontal gradient bar whose length is the cell value scaled against
 * the column's minimum and maximum. Zero is always kept inside the visible range, so negative
 * values extend left of a zero line and positive ones extend right. paint maps the value to pixels
 * and hands the span to renderBar, which fills it and lets the theme decorate it. getColStats
 * reports a fixed width of one eighth of the view for layout.
 */
package com.raltelin.up.ua.common.widget.table.cellrenderer;

import com.raltelin.up.ua.common.chart.ChartViewUtils;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface;
import com.raltelin.up.ua.common.widget.table.UaTableModel;
import com.raltelin.up.ua.common.widget.table.UaTableModelImpl;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uam.data.UaFormattedValue;

public final class BarTableCellRenderer implements TableCellRenderer {

	private final UaTheme theme;
	private final UaThemeAttrs.ForTable tableAttrs;
	private final UaFormattedValue formattedValue = new UaFormattedValue();
    /**
     * Each entry is a start and end colour pair; paint picks a pair by row modulo the table
     * length, so the colours cycle down the column.
     */
    private final int[][] dimGradientColors = ChartViewUtils.getDimValueGradientColors(ChartViewUtils.COLOR__DIM_GRADIENT_VALUES_START.length);

    private UaTableModel.ColDataSource column;
	
	public BarTableCellRenderer (final UaTheme theme, final UaTableModel.ColDataSource column, final UaThemeAttrs.ForTable tableAttrs) {
		this.theme = theme;
		this.tableAttrs = tableAttrs;
		this.column = column;
	}
	
	public void paint(UaGraphicsContext graphics, int x, int y, int width, int height, final int row) {
		// The column must be a numeric source; any other kind throws ClassCastException here.
		final UaTableModelImpl.NumericColDataSource column = (UaTableModelImpl.NumericColDataSource)this.column; 
		final int[] colors = dimGradientColors[row % dimGradientColors.length];
		
		double minValue, maxValue;
		
		maxValue = column.getMaxValue();
		minValue = column.getMinValue();
		// Infinite or NaN bounds are replaced by finite values so the scale below stays a real
		// number; an infinite maximum of either sign becomes Double.MAX_VALUE and NaN becomes 0.
		if (Double.isInfinite(maxValue)) {
			maxValue = Double.MAX_VALUE;
		}
		if (Double.isNaN(maxValue)) {
			maxValue = 0;
		}
		if (Double.isInfinite(minValue)) {
			minValue = minValue > 0 ? Double.MAX_VALUE : -Double.MAX_VALUE;
		}
		if (Double.isNaN(minValue)) {
			minValue = 0;
		}
		
		final int barAreaWidth = graphics.getWidth();
		
		double value = column.getCellNumericValue(formattedValue, row);
		if (Double.isNaN(value)) {
			value = 0;
		}
		if (Double.isInfinite(value)) {
			if (value > 0) {
				value = maxValue;
			} else {
				value = minValue;
			}
		}
		// Stretches the visible range to include zero: min -50 and max 150 stay as they are, while
		// min 10 and max 150 become 0 to 150.
		double minVisible = minValue;
		if (minVisible >= 0) {
			minVisible = 0;
		}
		double maxVisible = maxValue;
		if (maxVisible <= 0) {
			maxVisible = 0;
		}
		
		// Pixels per unit. With min -50, max 150 and a 200-pixel area, the scale is 1 and zeroX is
		// 50, so value -20 gives barW -20 and a bar from x 30 to 50, and value 100 gives a bar
		// from 50 to 150.
		final double scale = barAreaWidth / (maxVisible - minVisible);
		
		final int zeroX = -(int)(scale * minVisible);
		
		final int barW = (int)(scale * value);
		
		if (barW >= 0) {
			renderBar(graphics, zeroX, barW, colors);
		} else {
			renderBar(graphics, zeroX + barW, -barW, colors);
		}
		
	}
	
	private void renderBar (UaGraphicsContext graphics, int x, int width, final int[]colors) {
		
		final int padding = tableAttrs.getRowPadding();
		// The bar is inset by the row padding at top and bottom, and the gradient runs vertically
		// over the same span.
		final int canvasHeight = graphics.getHeight() - 2 * padding;
		graphics.setColor(0xFFFFFFFF);
		
        graphics.setLinearGradient(0, padding, 0, canvasHeight, colors[0], colors[1]);

        graphics.fillRect(x, padding, width, canvasHeight);
		
		theme.getRenderer().drawTableBar (graphics, x, padding, width, canvasHeight);
		
	}
	
	public ColStatsComputationInterface getColStats(final int viewWidth) {
		final int prefBarWidth = viewWidth/8;
		
		return new ColStatsComputationInterface() {
			
			public float getNonEmptyCellLabelWidthStdDev() {
				return 0;
			}
			
			public float getNonEmptyCellLabelWidthMean() {
				
				return prefBarWidth;
			}
			
			public int getMinFitWidth() {
				
				return prefBarWidth;
			}
			
			public int getMedianNonEmptyCellLabelWidth() {
				
				return prefBarWidth;
			}
			
			public int getMaxCellLabelWidth() {
				
				return prefBarWidth;
			}
			
			public int getFullFitWidth() {
				
				return prefBarWidth;
			}
			
			public float getFractionNonEmpty() {
		
				return 1;
			}
			
			public UaTableModel.ColDataSource getDataSource() {
				return column;
			}
		};
	}
	
}
