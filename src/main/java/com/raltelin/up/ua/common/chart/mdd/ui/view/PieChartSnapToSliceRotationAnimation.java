package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

/**
 * Component of the overall Pie Chart UI component that is responsible for 
 * rotating the pie chart in a "snap-back" fashion, so that the selected slice
 * is highlighted and pointed up to the 12 o'clock position.  This animation 
 * operates under the assumption that the selected slice and offset angle have
 * already been set on the pie chart model (MddPieChartScreenModel); it also
 * assumes that textual labels associated with the pie chart slices are not
 * rendered until the rotation is complete.
 * 
 * The animation will invoke the paint method starting from the beginning of the 
 * animation to the end, with the assumption that the animation context will
 * continue repainting until the animation is finished (or stopped).
 */
final class PieChartSnapToSliceRotationAnimation extends AbstractPieChartAnimation
{
    /**
     * Length of the rotation phase only; the offset phase adds another 100 ms, for 300 ms in all.
     */
    private final static long SNAP_ANIM_TIME = 200; // milliseconds

    private final MddPieChartScreenModel pieChart;
    private final PieChartRenderer pieChartRenderer;

    // POST: stays constant throughout the lifetime of this animation.
    private final PieChartRotationState rotationState;

    private final double theta0;
    private final double thetaTarget;

    private final long startTime;
    private final long endTime;

    /**
     * @param listenerIfAny required; can be null.
     * @param animationContext required; can be null.
     * @param pieChart the pie chart object being rotated; cannot be null.
     * @param pieChartRenderer reference to a renderer object capable of 
     * rendering within the given animation context.
     * @param rotationState the animation's state (should stay constant throughout
     * the life of the animation).
     * @param theta0 the initial rotation angle (on the range [0,360)).
     * @param thetaTarget the final/target rotation angle (on range [0,360), then
     * apply adjustments to be within range [0,360) if necessary).
     * @param startTime the time to start the animation.
     * @throws IllegalArgumentException if pieChart, rotationState, or pieChartRenderer are null.
     */
    public PieChartSnapToSliceRotationAnimation(Animation.CompletionListener listenerIfAny,
        Animation.Context animationContext, MddPieChartScreenModel pieChart,
        PieChartRenderer pieChartRenderer, PieChartRotationState rotationState,
        double theta0, double thetaTarget,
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

        this.theta0 = theta0;
        // Going to 360 instead of 0 keeps the rotation short when starting past 180. With theta0 =
        // 300, the chart turns 60 degrees forward to 360 rather than 300 degrees back to 0.
        this.thetaTarget = (thetaTarget == 0) && (theta0 > 180) 
            ? 360 : thetaTarget;

        this.startTime = startTime;
        // rotation followed by a 100 ms slice offset phase
        this.endTime = startTime + SNAP_ANIM_TIME + 100;
    }

    /* (non-Javadoc)
     * @see com.raltelin.up.ua.common.chart.mdd.ui.view.AbstractPieChartAnimation#paint(UaGraphicsContext)
     */
    @Override
    protected boolean paint(UaGraphicsContext graphics)
    {
        final long paintTime = getLastPaintTime();
        long timeSinceStart = paintTime - this.startTime;
        long timeUntilEnd = this.endTime - paintTime;
        if (timeUntilEnd <= 0)
        {
            timeUntilEnd = 0;
        }
        // Before the start time the chart is drawn at theta0 with no slice offset.
        if (timeSinceStart < 0)
        {
            // start time probably hasn't been reached yet; defaults to time 0.
            timeSinceStart = 0;
        }

        // non-negative
        final int selectedSliceOffset;
        final int offsetAngle;
        if (timeSinceStart < SNAP_ANIM_TIME)
        {
            // rotating portion of the animation
            final double timeDiff = (SNAP_ANIM_TIME - timeSinceStart);
            // ((200 - t) / 200)^2 falls from 1 at t = 0 to 0 at t = 200, so rotation is fast at
            // first and slows into the target. For example, at t = 100 the factor is 0.25; with
            // theta0 = 300 and target 360 this gives 360 - 60 * 0.25 = 345.
            final double timeFactor = (timeDiff * timeDiff) / 
                (SNAP_ANIM_TIME * SNAP_ANIM_TIME);
            // The int cast truncates toward zero.
            offsetAngle = (int) (this.thetaTarget + ((this.theta0 - this.thetaTarget) * timeFactor));
            // Rotation and slice offset never overlap; the slice stays in place until rotation
            // ends.
            selectedSliceOffset = 0;
        }
        else
        {
            // selected slice offset portion of the animation
            if (this.thetaTarget == 360)
            {
                // prior to offset animation initiation, normalize the final angle
                // to the range [0, 360)
                offsetAngle = 0;
            }
            else
            {
                offsetAngle = (int) this.thetaTarget;
            }

            // In this phase t >= 200, so timeUntilEnd runs from 100 down to 0.
            selectedSliceOffset = getSelectedSliceOffset(timeUntilEnd,
                0, this.maxOffsetForSelectedSlice);
        }
        // Written every frame so a following slice offset animation starts from the angle last
        // drawn, already normalized from 360 to 0.
        this.rotationState.setRotationAngle(offsetAngle);
        this.rotationState.setSelectedSliceOffset(selectedSliceOffset);

        this.pieChartRenderer.render(this.pieChart, graphics, 
            this.pieChart.getSelectedSliceIndex(), offsetAngle, selectedSliceOffset);
        // The final frame at or after endTime renders with the clamped time and then returns
        // false.
        return timeUntilEnd > 0;
    }

    /* (non-Javadoc)
     * @see com.raltelin.up.ua.common.chart.mdd.ui.view.Animation#getAnimationDuration()
     */
    @Override
    public long getAnimationDuration()
    {
        return this.endTime - this.startTime;
    }
}
