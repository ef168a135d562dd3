/*
 * Creates the FVM chart config view for a chart frame view's config screen.
 */
package com.raltelin.up.ua.common.chart;

import com.raltelin.up.ua.common.chart.fvm.ui.model.FvmChartConfigUiModel;
import com.raltelin.up.ua.common.chart.fvm.ui.view.FvmChartConfigView;
import com.raltelin.up.ua.common.platform.Toolkit;

/**
 * {@link FvmChartConfigView}-specific view factory.
 */
public final class FvmChartViewFactory implements UaChartViewFactory
{
  public FvmChartViewFactory()
    { }


  public void createConfigView(final UaChartConfigScreenUiModel configUiModel,
                               final UaChartFrameView.ControlsFromApp controlsFromApp,
                               final Toolkit.Utils toolkitUtils,
                               final Toolkit.Container rootContainer,
                               final UaChartFrameView.ConfigChangeListener changeListener)
  {
    // Casts the model to FvmChartConfigUiModel, so a model of any other type throws
    // ClassCastException; this method does not keep the new view.
    new FvmChartConfigView((FvmChartConfigUiModel)configUiModel,
                           toolkitUtils,
                           controlsFromApp,
                           rootContainer,
                           changeListener);
  }
}
