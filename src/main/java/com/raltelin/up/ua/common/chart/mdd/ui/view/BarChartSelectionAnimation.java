/*
 * Animates a bar chart selection change over 300 ms. The constructor lays out the new chart to
 * learn its target scroll position, then decides whether old and new charts are compatible: same
 * dimension ids by reference, and equal abscissa values, group members and data series. Compatible
 * charts are drawn by renderSelectionTransition, with resizing bars and a fade of the persistent
 * chrome. Otherwise only the new chart is rendered while the scroll moves from the old position to
 * the new one.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.util.ObjectUtil;

final class BarChartSelectionAnimation extends Animation {

  private static final float FADE_OUT_DURATION_PERCENTAGE = .25f;

  private static final float FADE_IN_DURATION_PERCENTAGE = 1f - FADE_OUT_DURATION_PERCENTAGE;

  private static final float MIN_ALPHA = .5f;

  private static final long DURATION__ANIMATION = 300;

  /**
   * 300 * 0.25 gives 75 ms of fade out, leaving 225 ms of fade in.
   */
  private static final long DURATION__FADE_OUT = (long) (DURATION__ANIMATION * FADE_OUT_DURATION_PERCENTAGE);

  private static final long DURATION__FADE_IN = DURATION__ANIMATION - DURATION__FADE_OUT;

  private final boolean compatibleBarCharts;

  private final MddBarChartScreenModel oldBarChart;

  private final MddBarChartScreenModel newBarChart;

  private final long startTime;

  private final BarChartRenderer barChartRenderer;

  private final int newScrollPosition;

  private final int oldScrollPosition;

  public BarChartSelectionAnimation(final MddTransitionScreenModel.BarChartSelectionTransitionScreenModel transition, final CompletionListener listenerIfAny, final Context animationContext,
      final BarChartRenderer barChartRenderer, final BarChartScrollState barChartScrollState) {
    super(listenerIfAny, animationContext);

    if (transition == null || barChartScrollState == null) {
      throw new IllegalArgumentException();
    }
    this.barChartRenderer = barChartRenderer;

    this.oldBarChart = (MddBarChartScreenModel) transition.getOldChart();
    this.newBarChart = (MddBarChartScreenModel) transition.getNewChart();
    this.startTime = transition.getStartTime();

    // Layout must run before getScrollPosition so that the target position belongs to the new
    // chart.
    this.barChartRenderer.layout(newBarChart);
    this.newScrollPosition = barChartRenderer.getScrollPosition();

    final MddChartSpec.BarChart oldBarChartSpec = oldBarChart.getBarChartSpec();
    final MddChartSpec.BarChart newBarChartSpec = newBarChart.getBarChartSpec();

    if (ObjectUtil.refEquals(oldBarChartSpec.getBarDimId(), newBarChartSpec.getBarDimId())
        && ObjectUtil.refEquals(oldBarChartSpec.getBarGroupDimIdIfAny(), newBarChartSpec.getBarGroupDimIdIfAny())
        && ObjectUtil.refEquals(oldBarChartSpec.getBarSeriesDimIdIfAny(), newBarChartSpec.getBarSeriesDimIdIfAny())
        && oldBarChart.getAbscissaDimValueList().equals(newBarChart.getAbscissaDimValueList())
        && oldBarChart.getBarGroupMemberList().equals(newBarChart.getBarGroupMemberList())
        && oldBarChart.getDataSeriesList().equals(newBarChart.getDataSeriesList())) {
      compatibleBarCharts = true;
      // For compatible charts the start is the position saved in the shared scroll state.
      oldScrollPosition = barChartScrollState.getScrollPosition();
    } else {
      compatibleBarCharts = false;
      // Here the start is read from the renderer right after the same layout that set
      // newScrollPosition.
      oldScrollPosition = barChartRenderer.getScrollPosition();
    }

  }

  @Override
  public boolean paint(final UaGraphicsContext uaGraphics) {

    final long timeSinceStart = getLastPaintTime() - startTime;

    if (timeSinceStart >= DURATION__ANIMATION) {
      // Ends without drawing once the duration has passed; paintAndRedrawOrTerminate then notifies
      // the listener.
      return false;
    }

    final float percentComplete = timeSinceStart / (float) DURATION__ANIMATION;

    // Linear interpolation: old 100, new 300 and 150 ms elapsed give 100 + 200 * 0.5 = 200.
    final int scrollPosition = oldScrollPosition + (int) ((newScrollPosition - oldScrollPosition) * percentComplete);

    if (compatibleBarCharts) {
      long startFadeIn = DURATION__FADE_OUT;
      float alphaPersistentChrome;
      boolean showNewLabels = false;

      // Alpha falls from 1 at 0 ms to 0.5 at 75 ms (at 30 ms it is 1 - 0.4 * 0.5 = 0.8), then
      // climbs back toward 1 over the remaining 225 ms (at 187.5 ms it is 0.5 + 0.5 * 0.5 = 0.75).
      if (timeSinceStart < startFadeIn) {
        // fading out
        alphaPersistentChrome = (1 - ((float) timeSinceStart / DURATION__FADE_OUT) * MIN_ALPHA);
      } else if (timeSinceStart > startFadeIn) {
        // fading in
        alphaPersistentChrome = MIN_ALPHA + ((float) (timeSinceStart - startFadeIn) / DURATION__FADE_IN) * MIN_ALPHA;
        // New labels are drawn only after the 75 ms low point, while the chrome is fading back in.
        showNewLabels = true;
      } else {
        // at the min alpha
        alphaPersistentChrome = MIN_ALPHA;
      }

      // This path draws at the fixed old scroll position rather than the interpolated one.
      barChartRenderer.renderSelectionTransition(oldBarChart, newBarChart, uaGraphics, oldScrollPosition, BarChartRenderer.TRANSITION_PHASE__CHANGE_BAR_SIZES,
          percentComplete, showNewLabels, alphaPersistentChrome);
    } else {
      barChartRenderer.render(newBarChart, uaGraphics, scrollPosition);
    }

    return true;
  }

  @Override
  public long getAnimationDuration() {
    return DURATION__ANIMATION;
  }
}
