/*
 * Supplies the config view for this chart kind: createConfigView builds a MddChartConfigView from
 * the given screen model, toolkit helpers, app controls, root container and change listener, then
 * drops its reference to it.
 */
package com.raltelin.up.ua.common.chart.mdd.ui;

import com.raltelin.up.ua.common.chart.UaChartConfigScreenUiModel;
import com.raltelin.up.ua.common.chart.UaChartFrameView;
import com.raltelin.up.ua.common.chart.UaChartViewFactory;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddChartConfigUiModel;
import com.raltelin.up.ua.common.chart.mdd.ui.view.MddChartConfigView;
import com.raltelin.up.ua.common.platform.Toolkit;

public final class MddChartUiFactory
    implements UaChartViewFactory
{
    public void createConfigView( UaChartConfigScreenUiModel configUiModel,
                                  UaChartFrameView.ControlsFromApp controlsFromApp,
                                  Toolkit.Utils toolkitUtils,
                                  Toolkit.Container rootContainer,
                                  UaChartFrameView.ConfigChangeListener changeListener )
    {
        // The cast requires the caller to pass a MddChartConfigUiModel; any other screen model
        // type throws ClassCastException here.
        new MddChartConfigView( (MddChartConfigUiModel) configUiModel, toolkitUtils, controlsFromApp, rootContainer,
                                changeListener );
    }
}
