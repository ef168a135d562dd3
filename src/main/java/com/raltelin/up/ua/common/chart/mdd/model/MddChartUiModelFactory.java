/*
 * Builds the navigation and configuration screen UI models for multidimensional-data charts,
 * handing every model it creates the same number parser and the frame and MDD widgets given at
 * construction. The navigation model wraps a DefaultMddChartModel built from the chart set and is
 * labelled with the frame's label. The configuration model gets the initial chart's Rdsc spec, or
 * null when there is none.
 */
package com.raltelin.up.ua.common.chart.mdd.model;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.common.chart.UaChartConfigScreenUiModel;
import com.raltelin.up.ua.common.chart.UaChartModel;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel;
import com.raltelin.up.ua.common.chart.UaChartUiModelFactory;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddChartConfigUiModel;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.util.text.DefaultNumberParser;
import com.raltelin.util.text.NumberParser;

public final class MddChartUiModelFactory implements UaChartUiModelFactory {

	/**
	 * One parser instance is shared by every model this factory creates.
	 */
	private final NumberParser numberParser = new DefaultNumberParser();
	
	private final FrameWidgetAdapter frameWidget;
	private final MddWidgetController mddWidget;
	
	public MddChartUiModelFactory(final FrameWidgetAdapter frameWidget, final MddWidgetController mddWidget) {
		
		// Navigation models use both widgets, so a null is rejected here rather than surfacing
		// later inside a created model.
		if (null == frameWidget || null == mddWidget) {
			
			throw new IllegalArgumentException();
		}
		
		this.frameWidget = frameWidget;
		this.mddWidget = mddWidget;
	}

	@Override
	public UaChartNavUiModel
	createChartNavUiModel(final UaChartModel.ControlsFromApplication controlsForChartNav, final UaChartSet chartSet, final String preferredInitChartIdIfAny) {
		
		final DefaultMddChartModel graphicModel = new DefaultMddChartModel(controlsForChartNav, chartSet, numberParser, frameWidget, mddWidget);
		return new UaChartNavUiModel(graphicModel, frameWidget.getFrameLabel(), preferredInitChartIdIfAny);
	}
	
	@Override
	public UaChartConfigScreenUiModel
	createConfigScreenUiModel(final UaChartType uaChartType, final UaChartSpec initChartIfAny) {
		
		// A null initial chart passes a null spec, so the config screen starts without a chart.
		return new MddChartConfigUiModel(uaChartType,
				                         initChartIfAny == null ? null : initChartIfAny.getRdscChartSpec(),
				                         mddWidget,
				                         numberParser);
	}
}
