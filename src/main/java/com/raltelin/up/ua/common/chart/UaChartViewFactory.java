/*
 * Builds a chart's configuration view into a supplied container from its config screen model,
 * reporting edits through the given change listener.
 */
package com.raltelin.up.ua.common.chart;

import com.raltelin.up.ua.common.platform.Toolkit;

public interface UaChartViewFactory
{
	void createConfigView(
		final UaChartConfigScreenUiModel uiModel,
		final UaChartFrameView.ControlsFromApp controlsFromApp,
		final Toolkit.Utils widgetUtils,
		final Toolkit.Container container,
		final UaChartFrameView.ConfigChangeListener configChangeListener);
}
