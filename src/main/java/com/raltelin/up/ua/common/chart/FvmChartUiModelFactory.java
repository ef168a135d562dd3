/*
 * Builds chart UI models bound to one table widget. Navigation models wrap an FvmMddChartModel
 * over the given chart set, and config screens get an FvmChartConfigUiModel for the same table.
 */
package com.raltelin.up.ua.common.chart;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.common.chart.fd.FvmMddChartModel;
import com.raltelin.up.ua.common.chart.fvm.ui.model.FvmChartConfigUiModel;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.util.text.DefaultNumberParser;

/**
 * {@link FvmMddChartModel}-specific model factory.
 */
public final class FvmChartUiModelFactory implements UaChartUiModelFactory
{
  private final TableWidgetAdapter tableWidget;


  /**
   * The table widget is required; a null one throws IllegalArgumentException.
   */
  public FvmChartUiModelFactory(final TableWidgetAdapter tableWidget)
  {
    if (tableWidget == null)
    {
      throw new IllegalArgumentException();
    }
    this.tableWidget = tableWidget;
  }


  public UaChartNavUiModel createChartNavUiModel(final UaChartModel.ControlsFromApplication controlsForChartNav,
                                                 final UaChartSet chartSet,
                                                 final String preferredInitChartIdIfAny)
  {
    // A fresh DefaultNumberParser is made on every call, and the enclosing frame's label becomes
    // the navigation model's label.
    final FvmMddChartModel graphicModel = new FvmMddChartModel(controlsForChartNav,
                                                               chartSet,
                                                               new DefaultNumberParser(),
                                                               tableWidget);
    return new UaChartNavUiModel(graphicModel,
                                 tableWidget.getEnclosingFrame().getFrameLabel(),
                                 preferredInitChartIdIfAny);
  }


  public UaChartConfigScreenUiModel createConfigScreenUiModel(final UaChartType uaChartType,
                                                              final UaChartSpec initChartIfAny)
  {
    return new FvmChartConfigUiModel(uaChartType, initChartIfAny, tableWidget);
  }
}
