package com.raltelin.up.ua.common.chart.mdd.ui.view;

/**
 * Provides the information from the pie chart renderer that is required by the UI controller that
 * handles user interaction with the pie chart.
 *
 */
public interface PieChartRenderingState
{
/**
 * Returns the angle of the mid-point of the slice of given index (in degrees).
 *
 * @param sliceIndex index of the slice to compute the angle of
 *
 * @return the angle of the mid-point of the given slice
 */
public float getSliceMidpointAngle(final int sliceIndex);

/**
 * Returns the horizontal center of the pie chart.
 *
 * @return the horizontal (x-axis) center of the pie chart
 */
public int getXPieCenter();

/**
 * Returns the vertical center of the pie chart.
 *
 * @return the vertical (y-axis) center of the pie chart
 */
public int getYPieCenter();

/**
 * Get the offset angle of the rotation in degrees.
 *
 * @return The offset angle of the rotation in degrees
 */
public int getOffsetAngle();
}
