/*
 * Declares what a line chart reads from its data: indexed data sets of x/y points with per-point
 * labels, plus axis labels, fixed-dimension name/value pairs and line/point display flags.
 */
package com.raltelin.up.ua.common.chart.line.model;

public interface LineChartData {

	int						getNumDataSets();

	DataSet					getDataSet(int index);

	String					getXAxisLabel();

	String					getYAxisLabel();

	String					getLabelForXValue(float value);

	String					getLabelForYValue(float value);

	boolean					getHasLabelForXValues();

	boolean					getHasLabelForYValues();

	int						getNumFixedDims();

	String					getFixedDimName(int dim);

	String					getFixedDimValue(int dim);

	boolean					getShowLines();

	boolean					getShowPoints();

	void setListener(Listener listener);

	public interface DataSet {
		int					getNumPoints();

		String				getLabel();

		float				getPointX(int pointIndex);

		float				getPointY(int pointIndex);

		String				getPointXLabel(int pointIndex);

		String				getPointYLabel(int pointIndex);
	}

	/**
	 * dataChanged passes no arguments, so a receiver learns nothing about what changed. It has to
	 * re-read the data through the getters above.
	 */
	public interface Listener {

		public void dataChanged();
	}

}
