/*
 * Chart model that builds its own data model from the parser, frame widget and controller, and
 * uses it to check that a chart spec refers only to things that exist. A visitor sends each chart
 * kind to its own check; each check first resolves the relation and the dimensions named by fixed
 * dimensions and inclusion rules, then adds its own slice, bar or axis dimensions. Every check
 * throws on the first unresolved reference, and computeCanResolveReferencesByChart turns that into
 * false.
 */
package com.raltelin.up.ua.common.chart.mdd.model;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartVisitor;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.chart.UaChartModel;
import com.raltelin.up.ua.common.mdd.MddDefinition;
import com.raltelin.up.ua.common.mdd.MultidimDataSet;
import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.util.text.NumberParser;

public final class DefaultMddChartModel extends MddChartModel {
    /**
     * Created once in the constructor and shared by the data queries and the reference checks.
     */
    private final DefaultMddChartDataModel dataModel;
    
    public DefaultMddChartModel(
        final UaChartModel.ControlsFromApplication application,
        final UaChartSet chartSet,
        final NumberParser numberParser,
        final FrameWidgetAdapter frameWidget,
        final MddWidgetController widget) {
        
        super(application, chartSet);

        if (numberParser == null || frameWidget == null || widget == null) {
            throw new IllegalArgumentException();
        }
        
        dataModel = new DefaultMddChartDataModel(numberParser, frameWidget, widget);
    }
    
    //
    // MddChartModel...
    //
    
    public MddChartDataModel getDataModel() {
        return this.dataModel;
    }
    
    /**
     * Returns true only if the visitor finishes without an exception; a null chart gives false,
     * and failures are logged with the chart name.
     */
    public boolean computeCanResolveReferencesByChart(final MddChartSpec.RdscChartSpec chart) {
        if (chart == null) {
            return false;
        }
        
        // The visitor handles pie, bar and line charts; which visit method runs is chosen by the
        // chart's accept call.
        final UaChartVisitor validationVisitor = new UaChartVisitor() {
            public void visit(final MddChartSpec.PieChart chart) throws Exception {
                resolveRefsByPieChartOrThrow(chart);
            }

            public void visit(final MddChartSpec.BarChart chart) throws Exception {
                resolveRefsByBarChartOrThrow(chart);
            }

            public void visit(final MddChartSpec.LineChart chart) throws Exception {
                resolveRefsByLineChartOrThrow(chart);
            }
        };
        
        try {
            chart.accept(validationVisitor);
            return true;
        } catch (Exception e) {
            Log.warn("Could not resolve some references by chart (" + chart.getChartName() + ").", e);
            return false;
        }
    }
    
    /**
     * Static, so a default chart set can be derived from a data model before any chart model
     * exists; any exception is logged and gives null.
     */
    public static UaChartSet computeDefaultChartSpecIfPossible(final DefaultMddChartDataModel dataModel) {
        try {
            final MddDefaultChartSpecComputation defaultChartComputation = new MddDefaultChartSpecComputation(dataModel); 
            return defaultChartComputation.createChartSetIfPossible();
        } catch (Exception e) {
            Log.warn("Failed to compute default chart.", e);
            return null;
        }
    }

    private void resolveRefsByPieChartOrThrow(final MddChartSpec.PieChart chart) throws Exception {
        final RdRel relation = resolveRefsByChartOrThrow(chart);
        getRelationDimOrThrow(relation, chart.getSliceDimId());
    }
    
    private void resolveRefsByBarChartOrThrow(final MddChartSpec.BarChart chart) throws Exception {
        final RdRel relation = resolveRefsByChartOrThrow(chart);
        getRelationDimOrThrow(relation, chart.getBarDimId());
        
        // The group dimension is optional and is checked only when the chart names one.
        final String barGroupDimIdIfAny = chart.getBarGroupDimIdIfAny();
        
        if (barGroupDimIdIfAny != null) {
            getRelationDimOrThrow(relation, barGroupDimIdIfAny);
        }
    }
    
    private void resolveRefsByLineChartOrThrow(final MddChartSpec.LineChart chart) throws Exception {
        final RdRel relation = resolveRefsByChartOrThrow(chart);
        getRelationDimOrThrow(relation, chart.getXAxisDimId());
        getRelationDimOrThrow(relation, chart.getYAxisDimId());
    }
    
    /**
     * Checks the references every chart kind shares and returns the relation for the kind-specific
     * checks.
     */
    private RdRel resolveRefsByChartOrThrow(final MddChartSpec.RdscChartSpec chart) throws Exception {
        final RdRel relation = this.dataModel.getRelationDefOrThrow(chart.getRelationId());
        final int numFixedDims = chart.getNumFixedDims();
        
        for (int i = 0; i < numFixedDims; i++) {
            getRelationDimOrThrow(relation, chart.getFixedDimId(i));
        }
        
        final int numDimValueRules = chart.getNumDimValueInclusionRules();
        
        for (int i = 0; i < numDimValueRules; i++) {
            final MddChartSpec.DimValueInclusionRule rule = chart.getDimValueInclusionRule(i); 
            getRelationDimOrThrow(relation, rule.getDimId());
        }
        
        return relation;
    }
    
    /**
     * A dimension must exist in the data set's joined dimension list and also belong to the
     * relation; the two cases give different messages. The data set is read again on each call, so
     * a missing data set fails every check.
     */
    private RdDim getRelationDimOrThrow(final RdRel relation, final String dimId) throws Exception {
        final MultidimDataSet joinRelData = this.dataModel.getMds();
        
        if (joinRelData == null) {
            throw new Exception("Could not get data for MDD widget controller.");
        }

        final MddDefinition joinRelDef = joinRelData.getMddDef();
        final RdDimList joinRelDimList = joinRelDef.getJoinRelDimSet();
        final RdDim dim = joinRelDimList.getDimByIdIfAny(dimId);
    
        if (dim == null) {
            throw new Exception("Could not find dimension (" + dimId + ") in join relation.");
        } else if (!relation.hasDimension(dim)) {
            throw new Exception("Found dimension (" + dimId + "), but not in relation (" + relation.getId() + ").");
        }
        
        // All is good...
        return dim;
    }
}
