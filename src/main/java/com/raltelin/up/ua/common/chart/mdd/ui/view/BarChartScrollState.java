/*
 * Mutable holder for a bar chart's scroll position, shared so one animation can store a position
 * that a later one reads.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

final class BarChartScrollState {

  private int scrollPosition;

  public BarChartScrollState(final int scrollPosition) {
    super();
    this.scrollPosition = scrollPosition;
  }

  public void setScrollPosition(final int scrollPosition) {
    this.scrollPosition = scrollPosition;
  }

  public int getScrollPosition() {
    return scrollPosition;
  }

}
