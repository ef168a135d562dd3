package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.util.ObjectUtil;

/**
 * This class provides the animation for pie chart selection transitions.
 */
public final class PieChartSelectionAnimation extends AbstractPieChartAnimation
{
    /**
     * Alpha dips from 1 down to this value while slices rotate, then climbs back toward 1.
     */
    private static final float MIN_ALPHA = 0.5f;
    private static final float FADE_IN_DURATION_PERCENTAGE = 0.15f;
    private static final float FADE_OUT_DURATION_PERCENTAGE = 0.15f;

    private static final long DURATION__ANIMATION = 250; // milliseconds
    /**
     * Float truncation makes both fades 37 ms: (long) (250 * 0.15f) = (long) 37.5 = 37.
     */
    private static final long DURATION__FADE_OUT = (long) (DURATION__ANIMATION * FADE_OUT_DURATION_PERCENTAGE);
    private static final long DURATION__FADE_IN = (long) (DURATION__ANIMATION * FADE_IN_DURATION_PERCENTAGE);

    private final PieChartRenderer pieChartRenderer;

    // POST: stays constant throughout the lifetime of this animation.
    private final PieChartRotationState rotationState;

    /**
     * Stored in the constructor for performance (avoids having to look up
     * references for each paint() call, as well as cast.
     */
    private final MddPieChartScreenModel oldPieChart;

    /**
     * Stored in the constructor for performance (avoids having to look up
     * references for each paint() call, as well as cast.
     */
    private final MddPieChartScreenModel newPieChart;

    private final long startTime;

    /**
     * stored to avoid additional searching.
     */
    private final int selectedSliceIndex;
    private final int offsetAngle;

    /**
     * Computed once; if false, paint never renders anything and always returns false.
     */
    private final boolean compatiblePieCharts;

    /**
     * @param transition the pie chart transition which is the subject of this
     * animation
     * @param listenerIfAny required; can be null.
     * @param animationContext required; can be null.
     * @param pieChartRenderer refers to the object performing the rendering of
     * slices (animation context should specify the pie chart instance).
     * @param rotationState the animation's state.
     * @throws IllegalArgumentException if transition or rotationState is null.
     */
    public PieChartSelectionAnimation(MddTransitionScreenModel.PieChartFixedDimTransitionScreenModel transition,
        Animation.CompletionListener listenerIfAny, Animation.Context animationContext, 
        PieChartRenderer pieChartRenderer, PieChartRotationState rotationState)
    {
        super(listenerIfAny, animationContext, pieChartRenderer);
        if (transition == null || rotationState == null)
        {
            throw new IllegalArgumentException();
        }
        this.pieChartRenderer = pieChartRenderer;
        this.rotationState = rotationState;
        // These casts throw ClassCastException unless both charts of the transition are pie chart
        // models.
        this.oldPieChart = (MddPieChartScreenModel) transition.getOldChart();
        this.newPieChart = (MddPieChartScreenModel) transition.getNewChart();

        // Timing comes from the transition, so a transition that began before this animation was
        // built starts partway through.
        this.startTime = transition.getStartTime();

        // assumes the selection path for the end chart instances is an ancestor
        // of the selection path for the start chart.
        this.selectedSliceIndex = oldPieChart.getSelectedSliceIndex();

        // PRE: ordering of members is important (referenced here).
        this.offsetAngle = pieChartRenderer.getOffsetAngle();

        final MddChartSpec.PieChart oldPieChartSpec = oldPieChart.getPieChartSpec();
        final MddChartSpec.PieChart newPieChartSpec = newPieChart.getPieChartSpec();
        // charts are compatible when they slice the same dimension with the same values
        this.compatiblePieCharts = ObjectUtil.refEquals(oldPieChartSpec.getSliceDimId(), newPieChartSpec.getSliceDimId())
            && oldPieChart.getSliceDimValueList().equals(newPieChart.getSliceDimValueList());
    }

    /**
     * @see com.raltelin.up.ua.common.chart.mdd.ui.view.AbstractPieChartAnimation#paint(UaGraphicsContext)
     */
    @Override
    public boolean paint(UaGraphicsContext graphics)
    {
        boolean result = false;
        final long timeSinceStart = getLastPaintTime() - this.startTime;
        // Once the 250 ms have elapsed, paint renders nothing and returns false.
        if (timeSinceStart < DURATION__ANIMATION)
        {
            // rotation proceeds at a constant rate from start to end.
            // offset is currently constant throughout animation.
            final float progress = (timeSinceStart / (float) DURATION__ANIMATION);
            if (this.compatiblePieCharts)
            {
                boolean showNewLabels = false;
                final float alpha;
                // 250 - 37 = 213, so the dim plateau at MIN_ALPHA spans 37 to 213 ms. Fade-out is
                // tested first and would win if the two windows ever overlapped.
                final long startFadeIn = DURATION__ANIMATION - DURATION__FADE_IN;
                if (timeSinceStart < DURATION__FADE_OUT)
                {
                    // For example, at 18 ms: ratio 18/37 ≈ 0.49 and alpha ≈ 0.76.
                    final float ratio = (float) timeSinceStart / DURATION__FADE_OUT;
                    alpha = 1 - ratio * (1 - MIN_ALPHA);
                }
                else if (timeSinceStart > startFadeIn)
                {
                    // Labels switch to the new chart only during fade-in, while the chart is still
                    // partly dimmed.
                    showNewLabels = true;
                    // For example, at 231 ms: ratio 18/37 ≈ 0.49 and alpha ≈ 0.74. Because
                    // timeSinceStart stays below 250, ratio never reaches 1, and the last frame
                    // draws alpha just under 1.
                    float ratio = (timeSinceStart - startFadeIn) / (float) DURATION__FADE_IN;
                    alpha = MIN_ALPHA + ratio * (1 - MIN_ALPHA);
                }
                else
                {
                    alpha = MIN_ALPHA;
                }

                this.pieChartRenderer.renderTransition(this.oldPieChart,
                    this.newPieChart, graphics, this.selectedSliceIndex,
                    this.offsetAngle, progress, showNewLabels, alpha);
                result = true;
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.raltelin.up.ua.common.chart.mdd.ui.view.Animation#getAnimationDuration()
     */
    @Override
    public long getAnimationDuration()
    {
        return DURATION__ANIMATION;
    }
}
