/*
 * Base for timed chart animations driven by repeated paints: each frame calls
 * paintAndRedrawOrTerminate, which asks the subclass's paint whether to continue. A true result
 * schedules another frame through Context.redraw, and false ends the chain and notifies the
 * optional CompletionListener. The Context also supplies the last paint time, renderer parameters,
 * next-Y updates and the fixed-dimension height, so subclasses reach the view only through it.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddNonBadChartScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

abstract class Animation {

  protected final boolean getIsCancelled() {
    return isCancelled;
  }

  protected final long getLastPaintTime() {
    return context.getLastPaintTime();
  }

  protected final AbstractChartRenderer.ParamsProvider getChartRendererParamsProvider() {
    return context.getChartRendererParamsProvider();
  }

  int computeFixedDimsHeight(final MddNonBadChartScreenModel chartModelIfAny) {
    return context.computeFixedDimsHeight(chartModelIfAny);
  }

  protected final void setNextY(final int value) {
    context.setNextY(value);
  }

  public abstract long getAnimationDuration();

  /**
   * Draws one frame and returns true to keep running; returning false stops further redraw
   * requests from this class.
   */
  protected abstract boolean paint(UaGraphicsContext uaGraphics);

  public final void paintAndRedrawOrTerminate(final UaGraphicsContext uaGraphics) {
    final boolean wasPaintedFullyAndAnimationNotCancelled = paint(uaGraphics);
    if (wasPaintedFullyAndAnimationNotCancelled) {
      context.redraw();
    } else {
      // No redraw is requested on this path, so frames stop here unless something else repaints.
      if (listenerIfAny != null) {
        listenerIfAny.animationCompleted();
      }
    }
  }

  private final CompletionListener listenerIfAny;

  private final Context context;

  public Animation(final CompletionListener listenerIfAny, final Context animationContext) {
    // The context is required because every helper above delegates to it; the listener may be
    // null.
    if (animationContext == null) {
      throw new IllegalArgumentException();
    }
    this.context = animationContext;
    this.listenerIfAny = listenerIfAny;
  }

  private boolean isCancelled;

  interface CompletionListener {
    public void animationCompleted();
  }
  public interface Context {
    public void redraw();
    public int computeFixedDimsHeight(MddNonBadChartScreenModel chartModelIfAny);
    public long getLastPaintTime();
    public void setNextY(int newNextY);
    public AbstractChartRenderer.ParamsProvider getChartRendererParamsProvider();
  }
}
