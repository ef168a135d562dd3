package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

/**
 * Selected slice of the associated pie chart "pops" out or back in depending on 
 * whether that slice has been selected or not.  This animation is invoked when
 * a slice is initially selected or when selection switches to a different slice,
 * to reflect the loss of selection of the previous slice.  The animation is 
 * used to smoothly transition between the non-selected and selected statuses
 * (or vice versa); however, up until the transition begins, this animation is 
 * used to render any slice offset changes induced by external forces (e.g. 
 * touchscreen swipe action).
 * 
 * The animation will invoke the paint method starting from the beginning of the 
 * animation to the end, with the assumption that the animation context will
 * continue repainting until the animation is finished (or stopped).
 */
final class PieChartSliceOffsetAnimation extends AbstractPieChartAnimation
{
    /**
     * Fixed length; getAnimationDuration always reports these 100 ms.
     */
    private final static long OFFSET_ANIM_TIME = 100; // milliseconds

    private final MddPieChartScreenModel pieChart;
    private final PieChartRenderer pieChartRenderer;

    // POST: stays constant throughout the lifetime of this animation.
    private final PieChartRotationState rotationState;

    private final int initialOffset;
    private final int targetOffset;

    private final long startTime;
    private final long endTime;

    /**
     * @param listenerIfAny required; can be null.
     * @param animationContext required; can be null.
     * @param pieChart the pie chart object whose slice is animating; cannot be null.
     * @param pieChartRenderer reference to a renderer object capable of 
     * rendering within the given animation context.
     * @param rotationState the animation's state (should stay constant throughout
     * the life of the animation).
     * @param initialOffset the offset to start from.
     * @param targetOffset the offset to finish at.
     * @param startTime the time of the last action that triggered the need for
     * this animation.
     * @throws IllegalArgumentException if pieChart, rotationState, or pieChartRenderer are null.
     */
    public PieChartSliceOffsetAnimation(Animation.CompletionListener listenerIfAny,
        Animation.Context animationContext, MddPieChartScreenModel pieChart, 
        PieChartRenderer pieChartRenderer, PieChartRotationState rotationState,
        int initialOffset, int targetOffset,
        long startTime)
    {
        super(listenerIfAny, animationContext, pieChartRenderer);
        if (pieChart == null || pieChartRenderer == null || rotationState == null)
        {
            throw new IllegalArgumentException();
        }
        this.pieChart = pieChart;
        this.pieChartRenderer = pieChartRenderer;
        this.rotationState = rotationState;

        this.initialOffset = initialOffset;
        this.targetOffset = targetOffset;

        this.startTime = startTime;
        // If startTime lies in the past, part of the animation has already elapsed. A start 40 ms
        // before the first paint leaves 60 ms of movement.
        this.endTime = startTime + OFFSET_ANIM_TIME;
    }

    /* (non-Javadoc)
     * @see com.raltelin.up.ua.common.chart.mdd.ui.view.Animation#getAnimationDuration()
     */
    @Override
    public long getAnimationDuration()
    {
        return this.endTime - this.startTime;
    }

    /* (non-Javadoc)
     * @see com.raltelin.up.ua.common.chart.mdd.ui.view.AbstractPieChartAnimation#paint(com.raltelin.up.ua.common.platform.llui.UaGraphicsContext)
     */
    @Override
    protected boolean paint(UaGraphicsContext graphics)
    {
        final long paintTime = getLastPaintTime();
        final long timeSinceStart = paintTime - this.startTime;
        long timeUntilEnd = this.endTime - paintTime;
        // Frames painted after endTime are clamped to 0, so the offset helper never receives a
        // negative remaining time.
        if (timeUntilEnd <= 0)
        {
            timeUntilEnd = 0;
        }

        // non-negative
        final int selectedSliceOffset = getSelectedSliceOffset(timeUntilEnd,
            this.initialOffset, this.targetOffset);
        // The rotation is read from the shared state rather than kept here, so an angle left by an
        // earlier rotation animation is kept while the slice moves.
        final int offsetAngle = this.rotationState.getRotationAngle();

        // The offset is written back before rendering so a later animation can pick up from the
        // offset last drawn.
        this.rotationState.setSelectedSliceOffset(selectedSliceOffset);
        this.pieChartRenderer.render(this.pieChart, graphics, 
            this.pieChart.getSelectedSliceIndex(), offsetAngle, selectedSliceOffset);
        // The frame at or after endTime still renders and then returns false to end the animation.
        return timeUntilEnd > 0;
    }
}
