package com.raltelin.up.ua.common.chart.fd;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.chart.UaChartModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartModel;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.util.text.NumberParser;

/**
 * Chart model for the charts of a table, backed by a FvmMddChartDataModel over the table's
 * content; chart references are checked against the flat-data relation of that model.
 */
public final class FvmMddChartModel extends MddChartModel {
    private final FvmMddChartDataModel dataModel;

    public FvmMddChartModel(
        final UaChartModel.ControlsFromApplication application,
        final UaChartSet chartSet,
        final NumberParser numberParser,
        final TableWidgetAdapter tableWidget) {

        super(application, chartSet);

        if (numberParser == null || tableWidget == null) {
            throw new IllegalArgumentException();
        }

        dataModel = new FvmMddChartDataModel(numberParser, tableWidget);
    }

    //
    // MddChartModel...
    //

    public MddChartDataModel getDataModel() {
        return this.dataModel;
    }

    /**
     * True only if the chart is on the flat-data relation and every dimension it names, including
     * those of its inclusion rules, is a column of the table or the column dimension.
     */
    public boolean computeCanResolveReferencesByChart(final MddChartSpec.RdscChartSpec chart) {
        if (chart == null) {
            return false;
        }
        if (!MddChartSpec.FvmToRdscMapSpec.FD_RELATION_ID.equals(chart.getRelationId())) {
            Log.warn("Could not find relation (" + chart.getRelationId() + ").");
            return false;
        }
        final String[] dimIds = chart.getReferencedDimIds();
        for (int i = 0; i < dimIds.length; i++) {
            if (!dataModel.getIsKnownDimId(dimIds[i])) {
                Log.warn("Could not find dimension (" + dimIds[i] + ") in table.");
                return false;
            }
        }
        final int numRules = chart.getNumDimValueInclusionRules();
        for (int i = 0; i < numRules; i++) {
            if (!dataModel.getIsKnownDimId(chart.getDimValueInclusionRule(i).getDimId())) {
                return false;
            }
        }
        return true;
    }
}
