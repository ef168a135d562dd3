/*
 * Animates between a stacked bar chart and its grouped form, in either direction. The constructor
 * lays out the grouped chart to record its bar widths, separators, bar area height and scrollable
 * width, then leaves the renderer laid out for the new chart. Grouped-to-stacked runs the same
 * timeline backwards: paint mirrors the elapsed time, so one phase sequence serves both
 * directions. After a stack slide that also moves the scroll, each segment in turn slides
 * horizontally and then falls vertically. At the end the final scroll position is saved in the
 * shared scroll state.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

public class BarChartToOrFromNestedAnimation extends Animation {

  private static final long TIME__SLIDE_BAR_STACKS = 400;

  private static final long TIME__SLIDE_BAR_SEGMENT = 250;

  private static final long TIME__FALLING_AND_SLIDING = 100;

  private final BarChartScrollState barChartScrollState;

  private final BarChartRenderer barChartRenderer;

  private final boolean isTransitionFromStackedToGrouped;

  private final MddBarChartScreenModel groupedBarChart;

  private final MddBarChartScreenModel stackedBarChart;

  private final MddBarChartScreenModel newBarChart;

  private final MddBarChartScreenModel oldBarChart;

  private final long startTime;

  private final int numSegments;

  private final long animationDuration;

  // layout targets of the grouped chart
  private int widthBarTarget;

  private int widthBarSepTarget;

  private int widthBarSetTarget;

  private int widthBarSetSepTarget;

  private int heightBarAreaTarget;

  private int widthScrollableTarget;

  private int oldScrollPosition;

  private int newScrollPosition;

  /**
   * Index of the segment currently animating, in timeline order. It counts up for
   * stacked-to-grouped and down for the reverse, by at most one step per paint.
   */
  private int segmentToMove;

  public BarChartToOrFromNestedAnimation(final MddTransitionScreenModel.BarChartToOrFromNestedTransitionScreenModel transition, final CompletionListener listenerIfAny, final Context animationContext,
      final BarChartScrollState barChartScrollState, final BarChartRenderer barChartRenderer) {

    super(listenerIfAny, animationContext);

    if (transition == null) {
      throw new IllegalArgumentException();
    }

    isTransitionFromStackedToGrouped = transition.getIsStackedToGrouped();

    this.barChartRenderer = barChartRenderer;

    this.barChartScrollState = barChartScrollState;

    this.oldBarChart = (MddBarChartScreenModel) transition.getOldChart();
    this.newBarChart = (MddBarChartScreenModel) transition.getNewChart();

    this.stackedBarChart = isTransitionFromStackedToGrouped ? oldBarChart : newBarChart;
    this.groupedBarChart = isTransitionFromStackedToGrouped ? newBarChart : oldBarChart;

    // Must precede the getters below, which read from the most recent layout.
    barChartRenderer.layout(groupedBarChart);
    this.widthBarTarget = barChartRenderer.getWidthBar();
    this.widthBarSepTarget = barChartRenderer.getWidthBarSep();
    this.widthBarSetTarget = barChartRenderer.getWidthBarSet();
    this.widthBarSetSepTarget = barChartRenderer.getWidthBarSetSep();
    this.heightBarAreaTarget = barChartRenderer.getHeightBarArea();
    this.widthScrollableTarget = barChartRenderer.getWidthScrollable();

    // Layout stacked chart to initialize all the values we need

    if (!isTransitionFromStackedToGrouped) {
      // For stacked-to-grouped the grouped chart already is the new chart, so only the reverse
      // needs a second layout. Either way, newScrollPosition then comes from the new chart's
      // layout.
      barChartRenderer.layout(newBarChart);
    }

    // The start is the position saved in the shared scroll state, not the renderer's freshly
    // computed one.
    this.oldScrollPosition = barChartScrollState.getScrollPosition();
    this.newScrollPosition = barChartRenderer.getScrollPosition();

    this.startTime = transition.getStartTime();

    if (isTransitionFromStackedToGrouped) {
      numSegments = oldBarChart.getNumDataSeries();
      segmentToMove = 0;
    } else {
      numSegments = oldBarChart.getNumBarsPerAbscissaDimValue();
      // A reverse run enters the timeline from its end, so the last segment is the first one
      // active.
      segmentToMove = numSegments - 1;
    }

    // One stack slide, then a slide and a fall for every segment. With
    // 3 segments this is 400 + 3*250 + 3*100 = 1450 ms.
    animationDuration = TIME__SLIDE_BAR_STACKS + (numSegments * TIME__SLIDE_BAR_SEGMENT) + (numSegments * TIME__FALLING_AND_SLIDING);
  }

  @Override
  public long getAnimationDuration() {
    return animationDuration;
  }

  @Override
  protected boolean paint(final UaGraphicsContext uaGraphics) {
    /**
     * Generates a saw tooth animation so that segments 'fall down' to their final position.
     * <p>
     * First the scroll position is updated and the stacks are moved. After that, each segment is moved
     * horizontally and then vertically into place.
     */
    long timeSinceStart = super.getLastPaintTime() - startTime;

    if (timeSinceStart >= animationDuration) {
      // Stores the final position so later animations start from it; no frame is drawn on this
      // paint.
      barChartScrollState.setScrollPosition(newScrollPosition); // snap to final position
      return false;
    }

    // A paint time earlier than the transition start is treated as the start, so the first frame
    // shows the initial state.
    if (timeSinceStart < 0) {
      timeSinceStart = 0;
    }

    // Reverse runs read the timeline from its end: with a duration of 1450, 400 ms of real time
    // maps to virtual 1050.
    final long virtualTimeSinceStart = isTransitionFromStackedToGrouped ? timeSinceStart : animationDuration - timeSinceStart;

    if (isTransitionFromStackedToGrouped) {
      // Advances when virtual time passes the end of this segment's 350 ms slot (250 slide + 100
      // fall); for segment 0 the threshold is 400 + 350 = 750.
      if (virtualTimeSinceStart > (TIME__SLIDE_BAR_STACKS + (segmentToMove + 1) * (TIME__SLIDE_BAR_SEGMENT + TIME__FALLING_AND_SLIDING))) {
        ++segmentToMove;
      }
    } else {
      // Steps back when virtual time drops below the start of this segment's slot; for segment 2
      // that start is 400 + 2 * 350 = 1100.
      if (virtualTimeSinceStart < (TIME__SLIDE_BAR_STACKS + segmentToMove * (TIME__SLIDE_BAR_SEGMENT + TIME__FALLING_AND_SLIDING))) {
        --segmentToMove;
      }
    }

    // For segment 1 the slide ends at 400 + 500 + 100 = 1000 and the fall ends at 1100.
    final long phaseOneEndTime = TIME__SLIDE_BAR_STACKS + (segmentToMove + 1) * TIME__SLIDE_BAR_SEGMENT + segmentToMove * TIME__FALLING_AND_SLIDING;

    final long phaseTwoEndTime = TIME__SLIDE_BAR_STACKS + (segmentToMove + 1) * TIME__SLIDE_BAR_SEGMENT + (segmentToMove + 1) * TIME__FALLING_AND_SLIDING;

    final int scrollPositionStacked = isTransitionFromStackedToGrouped ? oldScrollPosition : newScrollPosition;
    final int scrollPositionGrouped = isTransitionFromStackedToGrouped ? newScrollPosition : oldScrollPosition;

    // Below 400 virtual ms the stacks slide; a reverse run reaches this last, so percentComplete
    // falls from 1 to 0 and the scroll heads back to the stacked position.
    if (virtualTimeSinceStart < TIME__SLIDE_BAR_STACKS) {
      // first phase: smush the stacks
      final float percentComplete = virtualTimeSinceStart / (float) TIME__SLIDE_BAR_STACKS;

      // Only the stack phase moves the scroll; later phases render at the grouped chart's position.
      final int scrollPosition = scrollPositionStacked + (int) ((scrollPositionGrouped - scrollPositionStacked) * percentComplete);

      barChartRenderer.renderNestedTransition(stackedBarChart, groupedBarChart, widthBarTarget, widthBarSepTarget, widthBarSetTarget, widthBarSetSepTarget, heightBarAreaTarget,
          widthScrollableTarget, uaGraphics, scrollPosition, BarChartRenderer.TRANSITION_PHASE__MOVE_BAR_STACKS, percentComplete, -1);
    } else if (virtualTimeSinceStart < phaseOneEndTime) {
      // phase two: translate segment to final X position
      final long durationCompletedPhases = TIME__SLIDE_BAR_STACKS + segmentToMove * TIME__SLIDE_BAR_SEGMENT + segmentToMove * TIME__FALLING_AND_SLIDING;

      // At virtual 950 for segment 1, the completed phases take 400 + 250 + 100 = 750, so the
      // slide is (950 - 750) / 250 = 0.8 done.
      final float percentComplete = (virtualTimeSinceStart - durationCompletedPhases) / (float) TIME__SLIDE_BAR_SEGMENT;

      // The segment index passed to the renderer counts from the other end: with 3 segments,
      // timeline segment 0 is index 2.
      barChartRenderer.renderNestedTransition(stackedBarChart, groupedBarChart, widthBarTarget, widthBarSepTarget, widthBarSetTarget, widthBarSetSepTarget, heightBarAreaTarget,
          widthScrollableTarget, uaGraphics, scrollPositionGrouped, BarChartRenderer.TRANSITION_PHASE__MOVE_SEGMENT_X, percentComplete, numSegments - segmentToMove - 1);
    } else if (virtualTimeSinceStart < phaseTwoEndTime) {
      // phase three: translate segment to final Y position
      final long durationCompletedPhases = TIME__SLIDE_BAR_STACKS + (segmentToMove + 1) * TIME__SLIDE_BAR_SEGMENT + segmentToMove * TIME__FALLING_AND_SLIDING;

      // At virtual 1050 for segment 1, the fall is (1050 - 1000) / 100 = 0.5 done.
      final float percentComplete = (virtualTimeSinceStart - durationCompletedPhases) / (float) TIME__FALLING_AND_SLIDING;

      barChartRenderer.renderNestedTransition(stackedBarChart, groupedBarChart, widthBarTarget, widthBarSepTarget, widthBarSetTarget, widthBarSetSepTarget, heightBarAreaTarget,
          widthScrollableTarget, uaGraphics, scrollPositionGrouped, BarChartRenderer.TRANSITION_PHASE__MOVE_STACK_Y, percentComplete, numSegments - segmentToMove - 1);
    }

    return true;
  }
}
