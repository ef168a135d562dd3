package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

/**
 * A transition from a pie chart (with slice selection) to a nested pie chart, or back.
 */
final class PieChartToOrFromNestedAnimation extends AbstractPieChartAnimation {
  private final MddTransitionScreenModel.PieChartToOrFromNestedTransitionScreenModel transition;
  private final MddPieChartScreenModel enclosingPieChart, nestedPieChart;
  private final int enclosingTitleAndFixedDimsHeight;
  private final int nestedTitleAndFixedDimsHeight;
  private final int sliceSubtendedAngle;
  private final long startTime, animationTime;

  /**
   * Creates a new animation between a pie chart and its nested pie chart.
   *
   * @param transition the model which this animation will transition to/from
   * @param listenerIfAny a listener for animation completion events, or null if we aren't
   * interested in such events
   * @param animationContext an animation context
   * @param pieChartRenderer a pie chart renderer
   */
  public PieChartToOrFromNestedAnimation(
      MddTransitionScreenModel.PieChartToOrFromNestedTransitionScreenModel transition,
      Animation.CompletionListener listenerIfAny,
      Animation.Context animationContext,
      PieChartRenderer pieChartRenderer) {
    super(listenerIfAny, animationContext, pieChartRenderer);
    if (transition == null) {
      throw new IllegalArgumentException();
    }
    this.transition = transition;

    // Figure out which chart is the enclosing chart and which is the nested chart. When
    // drilling down, the new chart is the nested chart and the old chart is the enclosing
    // chart. When drilling up, the new chart is the enclosing chart and the old chart is the
    // nested chart.
    if (transition.getNewChartIsNestedChart()) {
      // Both casts assume each chart of this transition is a pie chart model. Any other model type
      // throws ClassCastException here.
      enclosingPieChart = (MddPieChartScreenModel) transition.getOldChart();
      nestedPieChart = (MddPieChartScreenModel) transition.getNewChart();
    } else {
      enclosingPieChart = (MddPieChartScreenModel) transition.getNewChart();
      nestedPieChart = (MddPieChartScreenModel) transition.getOldChart();
    }

    // Cache the title/etc. heights for the enclosing/nested pie charts.
    enclosingTitleAndFixedDimsHeight = computeFixedDimsHeight(enclosingPieChart);
    nestedTitleAndFixedDimsHeight = computeFixedDimsHeight(nestedPieChart);

    // Cache the angle subtended by the selected slice of the enclosing pie chart. If no slice
    // is selected, use the first slice.
    int sliceIndex = enclosingPieChart.getSelectedSliceIndex();
    // A negative index means no slice is selected, so slice 0 is used instead to keep the angle
    // lookup on a valid index.
    if (sliceIndex < 0) {
      sliceIndex = 0;
    }
    sliceSubtendedAngle = enclosingPieChart.getSliceSubtendedAngle(sliceIndex);

    // Cache the start and duration times for this animation.
    startTime = transition.getStartTime();
    // Fixed duration in milliseconds. It is split evenly into two 300 ms phases below.
    animationTime = 600;
  }

  @Override
  public boolean paint(UaGraphicsContext graphics) {
    // If enough time has elapsed, we're finished animating.
    long realTimeSinceStart = getLastPaintTime() - startTime;
    // A paint time earlier than the start time is clamped, so the first frame shows progress 0
    // rather than a negative progress.
    if (realTimeSinceStart < 0) {
      realTimeSinceStart = 0;
    }
    if (realTimeSinceStart >= animationTime) {
      return false;
    }

    // Map realTimeSinceStart onto the enclosing pie chart -> nested pie chart direction. This
    // is no change in the drill-down case, but a reversal in the drill-up case.
    long virtualTimeSinceStart;
    if (transition.getNewChartIsNestedChart()) {
      virtualTimeSinceStart = realTimeSinceStart;
    } else {
      // Drill-up plays the drill-down timeline backwards. For example, 150 ms into a drill-up
      // gives virtual time 450, which is the second phase at progress 0.5.
      virtualTimeSinceStart = animationTime - realTimeSinceStart;
    }

    // Paint our current state.
    final long sliceLeftBorderAnimationTime =
        animationTime / 2;
    if (virtualTimeSinceStart < sliceLeftBorderAnimationTime) {
      // First half: the enclosing pie shrinks to its selected slice.
      final float progress = (float) virtualTimeSinceStart / sliceLeftBorderAnimationTime;
      paintPieToSelectedSlice(graphics, progress);
    } else {
      // Second half: the slice opens up into the nested pie.
      float progress =
          (float) (virtualTimeSinceStart - sliceLeftBorderAnimationTime)
              / sliceLeftBorderAnimationTime;
      // Keeps progress at most 1, so the opened slice angle never passes 360 degrees.
      if (progress > 1) {
        progress = 1;
      }
      paintSliceToPie(graphics, progress);
    }

    // We aren't finished animating.
    return true;
  }

  @Override
  public long getAnimationDuration() {
    return animationTime;
  }

  private void paintPieToSelectedSlice(UaGraphicsContext graphics, float progress) {
    // Dim the enclosing chart as the animation progresses.
    final float dimmingContrast = 1 - progress;

    // Compute the horizontal offset of the selected slice.
    final int smallMargin =
        getChartRendererParamsProvider().getSmallMargin();
    // The offset shrinks from smallMargin to 0 over the first phase. For example, a margin of 10
    // at progress 0.3 gives 7 after truncation.
    int xOffsetForSelected = (int) (smallMargin * (1 - progress));

    // Paint the enclosing chart, fading towards the nested chart.
    getPieChartRenderer().render(enclosingPieChart, graphics,
        dimmingContrast, dimmingContrast, xOffsetForSelected, nestedPieChart, progress);
  }

  private void paintSliceToPie(UaGraphicsContext graphics, float progress) {
    // Compute the horizontal offset of the selected slice.
    final int smallMargin =
        getChartRendererParamsProvider().getSmallMargin();
    // The offset grows from 0 back to smallMargin. Because the first phase ends at 0, the offset
    // has no jump at the midpoint.
    int xOffsetForSelected = (int) (smallMargin * progress);

    // Open the slice's angle up towards a full circle.
    int subtendedAngle =
        sliceSubtendedAngle + (int) ((360 - sliceSubtendedAngle) * progress);

    // Paint the nested chart.
    getPieChartRenderer().render(
        nestedPieChart, graphics, 1 - progress, subtendedAngle, xOffsetForSelected);
  }
}
