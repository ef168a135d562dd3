package com.raltelin.up.ua.common.chart.mdd.ui.view;

/**
 * An instance of this class encapsulates the state of a pie chart's current
 * rotation; in addition it includes information about the selected slice and
 * its offset.  This object will be helpful to any animations that need to
 * be rendered in between (or in addition to) the various pie charts
 * in a pie chart transition.
 * 
 * <br><br><code><b>threading:</b></code> This class is currently not thread-safe;
 * within this package it's assumed that external use of synchronization will 
 * prevent concurrency.
 */
final class PieChartRotationState
{
    /**
     * Degrees; nothing here limits the range, so callers decide whether values stay within
     * [0,360).
     */
    private int rotationAngle;
    /**
     * Stored as given; nothing checks it against the chart's slice count.
     */
    private int selectedSliceIndex;
    private int selectedSliceOffset;

    /**
     * Initiates a new PieChartRotationState with the given state information.
     * 
     * @param rotationAngle the angular rotation of the entire pie chart (degrees)
     * @param selectedSliceIndex the index of the current pie chart's selected slice
     * @param selectedSliceOffset the offset angle for the selected slice (degrees)
     */
    public PieChartRotationState(int rotationAngle, int selectedSliceIndex, int selectedSliceOffset)
    {
        // Animations write into this object on every paint. One instance shared by several
        // animations therefore holds whatever the most recent frame drew, and a following
        // animation can start from it.
        this.rotationAngle = rotationAngle;
        this.selectedSliceIndex = selectedSliceIndex;
        this.selectedSliceOffset = selectedSliceOffset;
    }

    /**
     * Sets the angular rotation of the pie chart (degrees).
     */
    public void setRotationAngle(int rotationAngle)
    {
        this.rotationAngle = rotationAngle;
    }

    /**
     * Returns the angular rotation of the pie chart (degrees).
     */
    public int getRotationAngle()
    {
        return rotationAngle;
    }

    /**
     * Returns the index of the selected slice.
     */
    public int getSelectedSliceIndex()
    {
        return selectedSliceIndex;
    }

    /**
     * Sets the index of the selected slice.
     */
    public void setSelectedSliceIndex(int selectedSliceIndex)
    {
        this.selectedSliceIndex = selectedSliceIndex;
    }

    /**
     * Sets the offset of the selected slice (degrees offset from the neutral
     * offset position).
     */
    public void setSelectedSliceOffset(int selectedSliceOffset)
    {
        this.selectedSliceOffset = selectedSliceOffset;
    }

    /**
     * Returns the offset of the selected slice (degrees offset from the
     * neutral offset position).
     */
    public int getSelectedSliceOffset()
    {
        return selectedSliceOffset;
    }
}
