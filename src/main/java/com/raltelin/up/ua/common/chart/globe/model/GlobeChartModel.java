package com.raltelin.up.ua.common.chart.globe.model;

/**
 * SphereChartView calls getRootRegion twice, once for the drawn region and once for its label.
 */
public interface GlobeChartModel {

  /**
   * Gets the root region of the model.
   * 
   * @return the root region.
   */
  GlobeChartRegion getRootRegion();

}
