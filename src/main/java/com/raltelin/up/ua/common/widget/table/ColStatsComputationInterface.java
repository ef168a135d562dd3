/*
 * Read-only view of a column's cell-width statistics and the fit widths derived from them, plus
 * the column's data source.
 */
package com.raltelin.up.ua.common.widget.table;

public interface ColStatsComputationInterface {
	
	
	public float getFractionNonEmpty();
	
	
	public int getMedianNonEmptyCellLabelWidth();
	
	
	public float getNonEmptyCellLabelWidthMean();
	
	
	public float getNonEmptyCellLabelWidthStdDev();
	
	
	public int getMinFitWidth();
	
	
	public int getFullFitWidth();
	
	
	public int getMaxCellLabelWidth();
	
	
	public UaTableModel.ColDataSource getDataSource();
	
	
}
