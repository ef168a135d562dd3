package com.raltelin.chart;

import com.raltelin.chart.mdd.model.MddChartSpec.BarChart;
import com.raltelin.chart.mdd.model.MddChartSpec.LineChart;
import com.raltelin.chart.mdd.model.MddChartSpec.PieChart;

/**
 * Visitor interface for operating on different kinds of UaChart objects.
 */
public interface UaChartVisitor {
    /**
     * One method per chart kind. ChartSetWriter implements these to write each kind's own fields.
     */
    void visit(final PieChart pieChart) throws Exception;
    void visit(final BarChart barChart) throws Exception;
    void visit(final LineChart lineChart) throws Exception;
}
