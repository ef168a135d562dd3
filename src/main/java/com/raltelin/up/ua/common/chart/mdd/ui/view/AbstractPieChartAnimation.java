/*
 * Base for pie chart animations: it adds a required PieChartRenderer to the Animation machinery,
 * shared timing constants in milliseconds, and a linear helper for the offset of the selected
 * slice.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

public abstract class AbstractPieChartAnimation extends Animation {

  public static final long ANIMATION_TIME__PIE_TO_SELECTED_SLICE = 300;

  public static final long ANIMATION_TIME__SELECTED_SLICE_OFFSET = 100;

  public static final long ANIMATION_TIME__SLICE_TO_PIE = ANIMATION_TIME__PIE_TO_SELECTED_SLICE;

  public static final long ANIMATION_TIME__FULL_PIE_ROTATION = 1000;

  private final PieChartRenderer pieChartRenderer;

  protected final int maxOffsetForSelectedSlice;

  public AbstractPieChartAnimation(final CompletionListener listenerIfAny, final Context animationContext, final PieChartRenderer pieChartRenderer) {
    super(listenerIfAny, animationContext);
    if (pieChartRenderer == null) {
      throw new IllegalArgumentException();
    }
    this.pieChartRenderer = pieChartRenderer;
    // Read once here from the context's small margin, so later margin changes do not alter it.
    this.maxOffsetForSelectedSlice = getChartRendererParamsProvider().getSmallMargin();
  }

  protected final PieChartRenderer getPieChartRenderer() {
    return pieChartRenderer;
  }

  /**
   * Linear in elapsed time over ANIMATION_TIME__SELECTED_SLICE_OFFSET: with initial 0, target 10
   * and elapsed 50, the multiplier is 0.5, giving 5; elapsed time is not clamped.
   */
  protected final int getSelectedSliceOffset(final long elapsedTime, final int initialOffset, final int targetOffset) {
    final int change = targetOffset - initialOffset;
    final float multiplier = 1f - (elapsedTime / (float) ANIMATION_TIME__SELECTED_SLICE_OFFSET);
    return (int)(change * multiplier) + initialOffset;
  }
}
