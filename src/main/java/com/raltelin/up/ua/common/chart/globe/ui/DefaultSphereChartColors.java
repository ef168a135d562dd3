package com.raltelin.up.ua.common.chart.globe.ui;

/**
 * Implementation of {@link SphereChartView.Colors} containing default values.
 * 
 */
public final class DefaultSphereChartColors implements SphereChartView.Colors {

  @Override
  public int getBackgroundColor() {
    // Packed ARGB8888, as split by setColorArgb in SphereChartView; the top byte 0xFF is alpha, so
    // the background is fully opaque.
    return 0xFFF8F8F8;
  }

}
