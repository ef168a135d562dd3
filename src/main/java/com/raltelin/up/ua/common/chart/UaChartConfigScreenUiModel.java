package com.raltelin.up.ua.common.chart;

import com.raltelin.chart.UaChartSpec;

/**
 * Backing model of a chart configuration screen. Each createNewChartSpec call builds a fresh spec
 * from the current state.
 */
public interface UaChartConfigScreenUiModel
{
  /**
   * Returns brand-new chart spec that mirrors the current state of model,
   * which may have been initialized with an existing chart spec or 
   * not.
   * 
   * @throws Exception if config-type-specific problem arises when building
   *         configuration screens model.
   */
  public UaChartSpec createNewChartSpec(final UaChartFrameUiModel.CommonChartConfigParams commonParams)
    throws Exception;

}
