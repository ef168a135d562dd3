/*
 * Round-trips a chart set through ChartSetSerializer's string writer and reader. The first test
 * writes a pie chart with an inclusion rule and a column mapping, a bar chart and a line chart
 * without mapping, a creation time and the set's flag, then checks equality and the chart types
 * the reader yields; the second alters the leading version character and expects
 * BadFormatException.
 */
package com.raltelin.chart;

import static org.junit.Assert.assertEquals;

import com.raltelin.chart.mdd.model.MddChartSpec;

import java.util.Date;

import org.junit.Test;

public class ChartSetSerializerTest {

    @Test
    public void writtenChartSetReadsBackEqual() throws Exception {
        final MddChartSpec.DimValueInclusionRule[] rules = {
            new MddChartSpec.DimValueInclusionRule("column-dimension", false, new String[] { "Amount", "Units" }) };
        // The title holds a newline, so an equal read-back shows a line break inside a value
        // survives the string format.
        final UaChartSpec pie = new UaChartSpec(new MddChartSpec.PieChart("c1", "Pie\nchart", "flat-data",
            new String[] { "1", "column-dimension" }, "c2", rules, "0"), new MddChartSpec.FvmToRdscMapSpec("Values"));
        // Read back, this bar chart must come out as STACKED_BAR_CHART and the line chart below as
        // SCATTER_CHART, so the reader's types follow from these chart settings.
        final UaChartSpec stacked = new UaChartSpec(new MddChartSpec.BarChart("c2", "Stacked", "r1",
            new String[0], null, null, "d1", null, "d2", true), null);
        final UaChartSpec scatter = new UaChartSpec(new MddChartSpec.LineChart("c3", "Scatter", "r1",
            new String[] { "d3" }, "d1", "Q1", "d2", null, false, true, null), null);
        final UaChartSet set = new UaChartSet(new MddChartSpec.FvmToRdscMapSpec("Table"),
            new UaChartSpec[] { pie, stacked, scatter }, new Date(123456789L), true);

        final ChartSetSerializer.StringWriter writer = new ChartSetSerializer.StringWriter();
        ChartSetSerializer.writeChartSet(writer, set);
        final UaChartSet read = ChartSetSerializer.readChartSet(new ChartSetSerializer.StringReader(writer.getChartSetString()));

        assertEquals(set, read);
        assertEquals(123456789L, read.getCreationTime().getTime());
        assertEquals(UaChartType.STACKED_BAR_CHART, read.getChart(1).getRdscChartSpec().getChartType());
        assertEquals(UaChartType.SCATTER_CHART, read.getChart(2).getRdscChartSpec().getChartType());
        // The pie's map spec survives with its column dimension label intact.
        assertEquals("Values", read.getChart(0).getFvmToRdscMapSpecIfAny().getColumnDimensionLabel());
    }

    @Test(expected = ChartSetSerializer.BadFormatException.class)
    public void newerVersionIsRefused() throws Exception {
        final ChartSetSerializer.StringWriter writer = new ChartSetSerializer.StringWriter();
        ChartSetSerializer.writeChartSet(writer, new UaChartSet(null, new UaChartSpec[0], false));
        // Only the first character changes, to 4, so the version alone can cause the refusal.
        final String newer = "4" + writer.getChartSetString().substring(1);
        ChartSetSerializer.readChartSet(new ChartSetSerializer.StringReader(newer));
    }
}
