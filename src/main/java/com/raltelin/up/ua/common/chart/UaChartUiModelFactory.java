/*
 * Declares how one data source builds chart UI models: a navigation model from a chart set and
 * optional initial chart id, and a configuration-screen model per chart type.
 */
package com.raltelin.up.ua.common.chart;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;

public interface UaChartUiModelFactory
{
	UaChartNavUiModel createChartNavUiModel(
		final UaChartModel.ControlsFromApplication controlsFromApp,
		final UaChartSet chartSet, final String initialChartIdIfAny);

	UaChartConfigScreenUiModel createConfigScreenUiModel(
		final UaChartType chartType, final UaChartSpec initChartSpecIfAny);
}
