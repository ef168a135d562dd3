/*
 * Base for chart renderers: it keeps a required ParamsProvider and forwards every canvas size,
 * label height, next-Y, font and margin query to it on each call. Subclasses therefore read
 * current values rather than copies taken at construction. After drawing, a subclass calls
 * fireChartRendered to notify the optional Listener.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

abstract class AbstractChartRenderer {

  private final ParamsProvider paramsProvider;
  
  private Listener renderListener;

  /**
   * A null provider is rejected at once, so every getter below can call it without a null check.
   */
  public AbstractChartRenderer(final ParamsProvider paramsProvider) {
    if (paramsProvider == null) {
      throw new IllegalArgumentException();
    }
    this.paramsProvider = paramsProvider;
  }

  /**
   * Passing null removes the listener, and fireChartRendered then does nothing.
   */
  public void setListener(final Listener renderListener) {
    this.renderListener = renderListener;
  }

  protected final void fireChartRendered() {
    if (renderListener != null) {
      renderListener.chartRendered();
    }
  }

  protected final int getCanvasWidth() {
    return paramsProvider.getCanvasWidth();
  }

  protected final int getCanvasHeight() {
    return paramsProvider.getCanvasHeight();
  }

  protected final int getLabelHeight() {
    return paramsProvider.getLabelHeight();
  }

  protected final int getNextY() {
    return paramsProvider.getNextY();
  }

  protected final UaLlUiPlatform.Font getMediumLabelFont() {
    return paramsProvider.getMediumLabelFont();
  }

  protected final UaLlUiPlatform.Font getSmallLabelFont() {
    return paramsProvider.getSmallLabelFont();
  }

  protected final UaLlUiPlatform.Font getTinyLabelFont() {
    return paramsProvider.getTinyLabelFont();
  }

  protected final int getTinyMargin() {
    return paramsProvider.getTinyMargin();
  }

  protected final int getSmallMargin() {
    return paramsProvider.getSmallMargin();
  }

  protected final int getMediumMargin() {
    return paramsProvider.getMediumMargin();
  }

  public interface Listener {
    public void chartRendered();
  }

  /**
   * Source of layout metrics; the renderer caches nothing, so each getter call reaches the
   * provider again.
   */
  public interface ParamsProvider {
    public int getNextY();
    public int getCanvasWidth();
    public int getCanvasHeight();
    public int getLabelHeight();
    public UaLlUiPlatform.Font getMediumLabelFont();
    public UaLlUiPlatform.Font getSmallLabelFont();
    public UaLlUiPlatform.Font getTinyLabelFont();
    public int getTinyMargin();
    public int getSmallMargin();
    public int getMediumMargin();
  }
}
