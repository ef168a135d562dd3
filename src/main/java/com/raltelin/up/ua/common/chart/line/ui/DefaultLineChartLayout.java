/*
 * Derives chart sizes from the view dimensions stored by sizeChanged, and supplies fixed
 * fractions, offsets and transforms for the overview and detail areas. Pixel sizes, font heights
 * and point caps scale with width and height, so sizeChanged must run before they are read. Until
 * then both fields are zero. The size-derived getters then return 0, except the overview point
 * size, which is floored at 1.
 */
package com.raltelin.up.ua.common.chart.line.ui;

public final class DefaultLineChartLayout implements LineChartView.Layout  {

	/**
	 * Static instances, returned directly by the axis label translation getters.
	 */
	private static final Vector2d POINT_LABEL_AXIS_X = new Vector2d(0.0F, -1.2F);
	private static final Vector2d POINT_LABEL_AXIS_Y = new Vector2d(-1.0F, 1.1F);

	/**
	 * Each transform's x scale also caps how many points are plotted in that area.
	 */
	private static final Transform2d TRANSFORM_OVERVIEW_CHART = new Transform2d(0.0F, -0.8F, 0.8F, 0.1F);
	private static final Transform2d TRANSFORM_DETAIL_CHART = new Transform2d(0.0F, 0.2F, 1.0F, 0.6F);

	private int				width;

	private int				height;

	@Override
	public int getDetailDataPointSize() {
		// Two percent of the shorter side, truncated: a 1080x1920 view gives 21.
		return (int) (0.02 * getMinDimension());
	}

	@Override
	public int getOverviewDataPointSize() {
		int detailSize = getDetailDataPointSize();
		// A third of the detail size, floored at 1: 21 gives 7, and 2 gives 1 rather than 0.
		return Math.max(detailSize / 3, 1);
	}

	@Override
	public int getHairlineDataPointSize() {
		// 1.2 times the detail size, truncated: 21 gives 25.
		return (int) (1.2f * getDetailDataPointSize());
	}

	@Override
	public int getHairlineTrackWidth() {
		return getHairlineDataPointSize();
	}

	@Override
	public float getHairlineOffset() {
		return 0.1f;
	}

	@Override
	public float getChartKeyWidth() {
		return 0.6f;
	}

	@Override
	public float getChartKeyHeight() {
		return 0.1f;
	}

	@Override
	public int getMaxNumChartKeyRows() {
		// Width greater than height gives fewer key rows but more labels per row. A square view
		// takes the other branch.
		return width > height ? 3 : 4;
	}

	@Override
	public int getMaxLabelsPerChartKeyRow() {
		return width > height ? 4 : 3;
	}

	@Override
	public int getNumOverviewXLabels() {
		return 5;
	}

	@Override
	public int getNumDetailXLabels() {
		return 5;
	}

	@Override
	public int getNumDetailYLabels() {
		return 5;
	}

	@Override
	public Vector2d getXAxisLabelTranslation() {
		return POINT_LABEL_AXIS_X;
	}

	@Override
	public Vector2d getYAxisLabelTranslation() {
		return POINT_LABEL_AXIS_Y;
	}

	@Override
	public Transform2d getOverviewToChartTransform() {
		return TRANSFORM_OVERVIEW_CHART;
	}

	@Override
	public Transform2d getDetailToChartTransform() {
		return TRANSFORM_DETAIL_CHART;
	}

	@Override
	public void sizeChanged(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public int getMaxPointsForOverview() {
		// Truncated product of the stored width and the overview transform's x scale.
		return (int) (width * TRANSFORM_OVERVIEW_CHART.getXScale());
	}

	@Override
	public int getMaxPointsForDetail() {
		return (int) (width * TRANSFORM_DETAIL_CHART.getXScale());
	}

	@Override
	public float getOverviewXAxisLabelLocation() {
		return -1.3f;
	}

	@Override
	public float getHairlineLabelOffset() {
		return 0.1f;
	}

	@Override
	public float getDetailLineWidthPositive() {
		return 0.02f;
	}

	@Override
	public float getDetailLineWidthNegative() {
		return 0.3f;
	}

	@Override
	public int getLabelHorizontalPadding() {
		return 4;
	}

	@Override
	public int getLabelVerticalPadding() {
		return 0;
	}

	@Override
	public float getOverviewLineWidthPositive() {
		return 0.1f;
	}

	@Override
	public float getOverviewLineWidthNegative() {
		return 0.1f;
	}

	@Override
	public float getDetailXAxisValueLabelLocation() {
		return -1.1f;
	}

	@Override
	public float getDetailYAxisValueLabelLocation() {
		return -1.0f;
	}

	@Override
	public int getLargeFontHeight() {
		// The division is integer division before ceil. A shorter side of 1080 gives 51, and any
		// side under 21 gives 0.
		return (int) Math.ceil(Math.min(width, height) / 21);
	}

	@Override
	public int getMediumFontHeight() {
		// Three quarters of the large height, truncated: 51 gives 38.
		return (int) (0.75 * getLargeFontHeight());
	}

	@Override
	public int getSmallFontHeight() {
		// 0.68 of 51 is 34.68, truncated to 34.
		return (int) (0.68 * getLargeFontHeight());
	}

	@Override
	public float getMinHairlinePanelWidth() {
		return 0.2f;
	}

	@Override
	public float getHairlineWidthChangeThreshold() {
		return 0.004f;
	}

	@Override
	public int getDimLabelVerticalPadding() {
		return 1;
	}

	@Override
	public float getHairlinePanelHeight() {
		return 1.3f;
	}

	/**
	 * Returned as double, so the 0.02 factor applies before the int cast.
	 */
	private double getMinDimension() {
		return Math.min(width, height);
	}
}
