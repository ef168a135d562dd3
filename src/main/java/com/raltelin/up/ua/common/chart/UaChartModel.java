package com.raltelin.up.ua.common.chart;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.action.Action;

import java.util.Hashtable;

/*
 *  UaChartModel holds the chart set shown on UaChart screens and forwards chart actions to the application.
 */
public abstract class UaChartModel {

	protected final UaChartModel.ControlsFromApplication application;
    
	private final UaChartSet chartSet;
	private final Hashtable chartIdToChartMap; // charts of the chart set, stored by chart id

    /**
     * @param chartId
     * @return the chart for the specified chart id; throws IllegalArgumentException if the chart set has no such chart
     */
    public final UaChartSpec getChartById(String chartId) {
        // A null chartId throws NullPointerException from Hashtable, not IllegalArgumentException.
        // The lookup uses the id map built at construction.
        UaChartSpec result = (UaChartSpec) chartIdToChartMap.get(chartId);
        if (result == null) {
            throw new IllegalArgumentException();
        }
        return result;
    }


	protected UaChartModel(UaChartModel.ControlsFromApplication application, UaChartSet chartSet) {
		// Both are required, because every method reads the chart set or forwards to the
		// application.
		if (application == null || chartSet == null) {
			throw new IllegalArgumentException();
		}
		this.application = application;
		this.chartSet = chartSet;
		
		// build and populate chart id to chart mapping
        this.chartIdToChartMap = new Hashtable();
        for (int i = 0, size = chartSet.getNumCharts(); i < size; i++) {
        	UaChartSpec chart = chartSet.getChart(i);
            // Hashtable rejects null keys and values, so a chart with a null id throws
            // NullPointerException here; with duplicate ids the later chart replaces the earlier
            // one.
            this.chartIdToChartMap.put(chart.getRdscChartSpec().getChartId(), chart);
        }
	}
	

	public final int getNumCharts() {
		return this.chartSet.getNumCharts();
	}
	
	/**
	 * Reads the chart set directly by position, unlike getChartById, which uses the id map.
	 */
	public final UaChartSpec getChart(int i) {
		return this.chartSet.getChart(i);
	}
	

    /**
     * @return true if the charts in the chart set are the primary view for the interaction, false otherwise
     */
    public boolean getAreChartsPrimaryView() {
        return this.chartSet.getIsPrimaryViewForIxn();
    }


	public final void addChart(String currentChartIdIfAny) {
		this.application.addChart(currentChartIdIfAny);
	}

	/**
	 * Only the chart id reaches the application; a null chart throws NullPointerException.
	 */
	public final void editChart(MddChartSpec.RdscChartSpec chart) {
		this.application.editChart(chart.getChartId());
	}

	public final void removeChart(MddChartSpec.RdscChartSpec chart) {
		this.application.removeChart(chart.getChartId());
	}


    public final void processGraphicNavCompleted(boolean userExplicitlySelectedToGoBackToData) {
        this.application.processGraphicNavCompleted(userExplicitlySelectedToGoBackToData);
    }
    
	public final Action getPublishSettingsActionIfAdmin() {
		return this.application.getPublishSettingsActionIfAdmin();
	}

	public UaChartType[] getAvailableChartTypes() {
		return this.application.getAvailableChartTypes();
	}
	

	public static interface Factory {
		public UaChartModel create(UaChartModel.ControlsFromApplication application, UaChartSpec chartSpec);
	}

	
	public static interface ControlsFromApplication {
		public void addChart(String currentChartIdIfAny);
		public void editChart(String chartId);
		public void removeChart(String chartId);
        public void processGraphicNavCompleted(boolean userExplicitlySelectedToGoBackToData);
        public UaChartType[] getAvailableChartTypes();
		public Action getPublishSettingsActionIfAdmin();
	}
}
