/*
 * Turns a bar-chart spec and the chart data model into per-bar, per-segment heights and labels for
 * drawing, and handles selection changes and switches to other chart specs. The constructor first
 * measures the value range over every fixed-dim combination in computeMaxBarRange, then fills the
 * arrays for the current fixed-dim selection in initValues, dividing each raw value by that range.
 * Fixed-dim changes rerun only initValues, through handleFixedDimValueSet. Switching to another
 * spec builds a transition screen model when the old and new charts line up, using snapshots made
 * by the copy constructor so the old state survives later changes to this instance.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.model;

import com.raltelin.chart.UaChartVisitor;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartModel;
import com.raltelin.up.ua.common.util.UaNumberUtils;
import com.raltelin.util.j2me.J2meArrayUtils;

/**
 * Screen model for MDD bar charts.
 */
public final class MddBarChartScreenModel extends MddNonBadChartScreenModel {

    /**
     * Used as a segment label when the data model returns no tuple sum, and as the bar total label
     * when a bar has no data series.
     */
    private static final String EMPTY_BAR_VALUE_LABEL = "-";

    /**
     * Kept for the whole life of the model; every query and spec comparison below reads it.
     */
    private final MddChartSpec.BarChart barChartSpec;
    /**
     * These two flags decide how long the query dim arrays are and which slots follow the abscissa
     * slot.
     */
    private final boolean haveBarGroupDim;
    private final boolean haveBarSeriesDim;

    /**
     * With a bar group dim, the abscissa walks the group values and each position holds one bar
     * per bar dim value; without one, the abscissa walks the bar dim values and each position
     * holds a single bar, because computeBarGroupMemberSet then returns a one-member set.
     */
    private final String abscissaDimId;
    /**
     * Null when the spec has no bar group dim, so it is only written into a query array when
     * haveBarGroupDim is true.
     */
    private final String barDimIdIfHaveBarGroupDim;
    /**
     * Null when the spec has no bar series dim; then each bar has a single segment.
     */
    private final String barSeriesDimIdIfHaveBarSeriesDim;

    private final int numFixedDims;

    /**
     * computeMaxBarRange assigns this once per fixed-dim combination, but initValues replaces it
     * with the set for the current fixed-dim selection.
     */
    private MddChartDataModel.SelectableDimValueSet abscissaDimValueSet;
    private MddChartDataModel.SelectableDimValueSet barGroupMemberSet;
    private MddChartDataModel.SelectableDimValueSet dataSeriesSet;

    /**
     * Raw tuple sums divided by maxBarRange; for example a value of 20 with a range of 40 is
     * stored as 0.5 and a value of -10 as -0.25. With a series dim each bar is a stack of these
     * segments.
     */
    private double barRelHeightsss[/*abscissa*/][/*barIndex*/][/*dataIndex*/];
    private String barValueLabelsss[/*abscissa*/][/*barIndex*/][/*dataIndex*/];
    /**
     * Per bar, either the formatted sum of all segment values (series dim present) or the first
     * segment's label.
     */
    private String barTotalLabelss[/*abscissa*/][/*barIndex*/];
    private boolean includesNegativeBars;
    /**
     * Largest sum of the non-negative segments of any one bar, over all fixed-dim combinations; it
     * starts at 0.0, so it is never negative.
     */
    private double maxBarHeight;
    /**
     * Most negative sum of the negative segments of any one bar; it starts at 0.0, so it is never
     * positive and the range always spans zero.
     */
    private double minBarHeight;

    /**
     * Position within abscissaDimValueSet, not a data-model dim value index.
     */
    private int selectedAbscissaDimValueIndex;
    /**
     * maxBarHeight minus minBarHeight; for example bars topping out at 30 and bottoming at -10
     * give 40. A value of 0.0 makes every relative height 0.0.
     */
    private double maxBarRange;

    /**
     * Creates a new instance.
     *
     * @param navUiModel            nav model to use
     * @param barChartSpec          the spec
     * @param fvmToRdscMapSpecIfAny mapping to RDSC space, if any
     * @param model                 the model
     * @throws Exception on error
     */
    public MddBarChartScreenModel(UaChartNavUiModel navUiModel,
                                  MddChartSpec.BarChart barChartSpec,
                                  MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny,
                                  MddChartModel model
    )
            throws Exception {
        // Java requires the super call first, so the null check on the spec can only follow it.
        super(navUiModel, barChartSpec, fvmToRdscMapSpecIfAny, model);
        if (barChartSpec == null) throw new IllegalArgumentException();
        this.barChartSpec = barChartSpec;
        haveBarGroupDim = barChartSpec.getBarGroupDimIdIfAny() != null;
        haveBarSeriesDim = barChartSpec.getBarSeriesDimIdIfAny() != null;
        // The bar group dim, when present, takes the abscissa role and the bar dim moves down to
        // name the bars inside each group.
        abscissaDimId = haveBarGroupDim
                ? barChartSpec.getBarGroupDimIdIfAny()
                : barChartSpec.getBarDimId();
        barDimIdIfHaveBarGroupDim = haveBarGroupDim ? barChartSpec.getBarDimId() : null;
        barSeriesDimIdIfHaveBarSeriesDim = haveBarSeriesDim
                ? barChartSpec.getBarSeriesDimIdIfAny()
                : null;
        numFixedDims = barChartSpec.getNumFixedDims();
        // Must run before initValues, which divides every segment by maxBarRange; the value sets
        // it assigns on the way are replaced by initValues.
        computeMaxBarRange();
        initValues();
    }

    /**
     * Copy constructor.
     *
     * @param other source
     */
    private MddBarChartScreenModel(MddBarChartScreenModel other) {
        // Builds a snapshot for transitions: the height and label arrays go through the
        // J2meArrayUtils clone helpers, while the three value sets are assigned directly and so
        // are shared with the source.
        super(other);
        this.barChartSpec = other.barChartSpec;
        this.haveBarGroupDim = other.haveBarGroupDim;
        this.haveBarSeriesDim = other.haveBarSeriesDim;
        this.abscissaDimId = other.abscissaDimId;
        this.abscissaDimValueSet = other.abscissaDimValueSet;
        this.barGroupMemberSet = other.barGroupMemberSet;
        this.dataSeriesSet = other.dataSeriesSet;
        this.barRelHeightsss = J2meArrayUtils.cloneDoublesss(other.barRelHeightsss);
        this.barValueLabelsss = J2meArrayUtils.cloneStringsss(other.barValueLabelsss);
        this.barTotalLabelss = J2meArrayUtils.cloneStringss(other.barTotalLabelss);
        this.includesNegativeBars = other.includesNegativeBars;
        this.maxBarHeight = other.maxBarHeight;
        this.minBarHeight = other.minBarHeight;
        this.selectedAbscissaDimValueIndex = other.selectedAbscissaDimValueIndex;
        this.maxBarRange = other.maxBarRange;
        this.barDimIdIfHaveBarGroupDim = other.barDimIdIfHaveBarGroupDim;
        this.barSeriesDimIdIfHaveBarSeriesDim = other.barSeriesDimIdIfHaveBarSeriesDim;
        this.numFixedDims = other.numFixedDims;
    }

    /**
     * Determines if the bar chart has bar data.
     *
     * @param barChartSpec          the spec
     * @param fvmToRdscMapIfAny     mapping to RDSC space
     * @param chartDataModel        the model
     * @return true iff has bar data
     */
    public static boolean getHasBarData(
            MddChartSpec.BarChart barChartSpec,
            MddChartSpec.FvmToRdscMapSpec fvmToRdscMapIfAny,
            MddChartDataModel chartDataModel) {
    	// Both sets must be non-empty. Without a group dim or series dim the corresponding set has
    	// exactly one entry, so only a group or series dim with no values makes this false; the
    	// series set is only computed when the group set has entries.
    	return computeBarGroupMemberSet(
                barChartSpec, fvmToRdscMapIfAny, chartDataModel).getNumDimValues() > 0
                && computeDataSeriesSet(
                        barChartSpec, fvmToRdscMapIfAny, chartDataModel).getNumDimValues() > 0;
    }

    // public interface

    /**
     * @return the number of abscissa dim values in the chart.
     */
    public int getNumAbscissaDimValues() {
        return abscissaDimValueSet.getNumDimValues();
    }

    public int getSelectedAbscissaDimValueIndex() {
        return selectedAbscissaDimValueIndex;
    }

    /**
     * Takes a position within the abscissa set, the same index space as
     * getSelectedAbscissaDimValueIndex.
     */
    public String getAbscissaDimValueLabel(int abscissaDimValueIndex) {
        return abscissaDimValueSet.getDimValueLabel(abscissaDimValueIndex);
    }

    /**
     * After initValues finds no bars this returns 1, counting the single "No Data" member it
     * substitutes.
     */
    public int getNumBarsPerAbscissaDimValue() {
        return barGroupMemberSet.getNumDimValues();
    }

    /**
     * Returns 1 when the spec has no series dim, since computeDataSeriesSet then builds a
     * one-member set.
     */
    public int getNumDataSeries() {
        return dataSeriesSet.getNumDimValues();
    }

    /**
     * The key is shown only when bars are told apart by a group dim or segments by a series dim.
     */
    public boolean getShowBarKey() {
        return haveBarGroupDim || haveBarSeriesDim;
    }

    public String getBarKeyLabel(int barIndex) {
        return barGroupMemberSet.getDimValueLabel(barIndex);
    }

    public String getDataSeriesKeyLabel(int dataSeriesIndex) {
        return dataSeriesSet.getDimValueLabel(dataSeriesIndex);
    }

    public boolean getIncludesNegativeBars() {
        return includesNegativeBars;
    }

    /**
     * @return the max bar range among the bars in the chart.
     */
    public double getMaxBarRange() {
        return maxBarRange;
    }

    /**
     * @return the min bar height.
     */
    public double getMinBarHeight() {
        return minBarHeight;
    }

    public double getMaxBarHeight() {
        return maxBarHeight;
    }

    public MddChartSpec.BarChart getBarChartSpec() {
        return barChartSpec;
    }

    public MddChartDataModel.DimValueList getAbscissaDimValueList() {
        return abscissaDimValueSet;
    }

    public MddChartDataModel.DimValueList getBarGroupMemberList() {
        return barGroupMemberSet;
    }

    public MddChartDataModel.DimValueList getDataSeriesList() {
        return dataSeriesSet;
    }

    /**
     * @return the height of a bar segment relative to the max bar range.
     */
    public double getBarSegmentHeight(
            int abscissaDimValueIndex,
            int barIndex,
            int dataSeriesIndex) {
        // All three indices are positions in the abscissa, bar and data series sets; the result is
        // a fraction of maxBarRange and is negative for negative values.
        return barRelHeightsss[abscissaDimValueIndex][barIndex][dataSeriesIndex];
    }

    public String getBarSegmentLabel(
            int abscissaDimValueIndex,
            int barIndex,
            int dataSeriesIndex) {
        return barValueLabelsss[abscissaDimValueIndex][barIndex][dataSeriesIndex];
    }

    /**
     * @return the display total label for the specified bar.
     */
    public String getBarTotalLabel(int abscissaDimValueIndex, int barIndex) {
        return this.barTotalLabelss[abscissaDimValueIndex][barIndex];
    }

    public void setSelectedAbscissaDimValueIndex(int newAbscissaDimValueIndex) {
        // Rejects positions outside the current abscissa set; choosing the current position again
        // changes nothing and fires no redraw.
        if (newAbscissaDimValueIndex < 0
                || newAbscissaDimValueIndex >= abscissaDimValueSet.getNumDimValues()
                ) throw new IllegalArgumentException();
        if (selectedAbscissaDimValueIndex != newAbscissaDimValueIndex) {
            selectedAbscissaDimValueIndex = newAbscissaDimValueIndex;
            // The position is translated back to the data-model dim value index before it is
            // stored as the preference on the shared chart model.
            model.setPreferredDimValueIndex(abscissaDimId, abscissaDimValueSet.getDimValueIndex(selectedAbscissaDimValueIndex));
            navUiModel.fireRedraw();
        }
    }

    public void setSelectedAbscissaDimValueIndexWithTransition(long currentTime, int newAbscissaDimValueIndex) {
        if (newAbscissaDimValueIndex < 0
                || newAbscissaDimValueIndex >= abscissaDimValueSet.getNumDimValues()
                ) throw new IllegalArgumentException();
        if (selectedAbscissaDimValueIndex != newAbscissaDimValueIndex) {
            // The snapshot is taken before the index changes, so the transition gets the old
            // selection as its start state and this instance as its end state; the transition
            // screen model replaces this one instead of a plain redraw.
            MddBarChartScreenModel oldBarChart = createSnapshot();
            selectedAbscissaDimValueIndex = newAbscissaDimValueIndex;
            model.setPreferredDimValueIndex(
                    abscissaDimId, abscissaDimValueSet.getDimValueIndex(selectedAbscissaDimValueIndex));
            navUiModel.setScreenModel(new MddTransitionScreenModel.BarChartSelectionTransitionScreenModel(
                    navUiModel, currentTime, oldBarChart, this));
        }
    }

    /**
     * Computes the maximum difference in the relative heights
     * of any corresponding bar in the two charts.
     *
     * @param other other model
     * @return difference
     */
    public double getMaxBarHeightDifference(MddBarChartScreenModel other) {
        // Loop bounds come from this model, so other must have arrays at least this large in each
        // of the three levels.
        int numAbscissaDimValues = abscissaDimValueSet.getNumDimValues();
        int numBars = barGroupMemberSet.getNumDimValues();
        int numDataSeries = dataSeriesSet.getNumDimValues();

        double maximumDifference = 0.0;
        for (int barSetIndex = 0; barSetIndex < numAbscissaDimValues; barSetIndex++) {
            for (int barIndex = 0; barIndex < numBars; barIndex++) {
                // Each bar's heights are summed across its segments, so a stack counts as one
                // total; negative segments lower the total.
                double barRelHeight = 0.0;
                double otherBarRelHeight = 0.0;

                for (int dataSeriesIndex = 0; dataSeriesIndex < numDataSeries; dataSeriesIndex++) {
                    barRelHeight += barRelHeightsss[barSetIndex][barIndex][dataSeriesIndex];
                }
                for (int dataSeriesIndex = 0; dataSeriesIndex < numDataSeries; dataSeriesIndex++) {
                    otherBarRelHeight += other.barRelHeightsss[barSetIndex][barIndex][dataSeriesIndex];
                }

                // For example segments 0.2 and 0.3 here against 0.4 and 0.4 in the other model
                // give totals 0.5 and 0.8, a difference of 0.3.
                double difference = Math.abs(otherBarRelHeight - barRelHeight);
                if (difference > maximumDifference) {
                    maximumDifference = difference;
                }
            }
        }
        return maximumDifference;
    }

    @Override
    public void accept(UaChartNavUiModel.ScreenModelVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected void handleFixedDimValueSet() {
        // Only initValues reruns, which also resets the selected abscissa position to the default
        // for the new fixed-dim values.
        initValues();
    }

    @Override
    protected UaChartNavUiModel.TransitionScreenModel getFixedDimTransitionScreenModelIfAny(int dimIndex, int valueIndex) {
        // Here the snapshot is the new state: it is updated with the new fixed-dim value while
        // this instance stays unchanged as the start of the transition.
        MddBarChartScreenModel newScreenModel = createSnapshot();
        newScreenModel.updateFixedDimsWithNewValue(dimIndex, valueIndex);
        return new MddTransitionScreenModel.BarChartSelectionTransitionScreenModel(
                navUiModel, System.currentTimeMillis(), this, newScreenModel);
    }

    @Override
    protected void setScreenModelForChartSubtype(final long time, MddChartSpec.RdscChartSpec untypedNextChartSpec, final MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny) throws Exception {
        // Double dispatch on the spec type picks the matching setter below; each one replaces the
        // nav model's current screen model.
        untypedNextChartSpec.accept(new UaChartVisitor() {

            @Override
            public void visit(MddChartSpec.PieChart nextChart) throws Exception {
                setScreenModelForPieChartSpec(time, nextChart, fvmToRdscMapSpecIfAny);
            }

            @Override
            public void visit(MddChartSpec.BarChart nextChart) throws Exception {
                setScreenModelForBarChartSpec(time, nextChart, fvmToRdscMapSpecIfAny);
            }

            @Override
            public void visit(MddChartSpec.LineChart nextChart) throws Exception {
                // Line charts get no transition, so the time is not passed on.
                setScreenModelForLineChartSpec(nextChart, fvmToRdscMapSpecIfAny);
            }
        });

    }

    protected void setScreenModelForPieChartSpec(long time, MddChartSpec.PieChart newPieChartSpec, MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny)
            throws Exception {
        // The pie model is built whether or not a transition is used, since it is the end state in
        // both branches.
        MddPieChartScreenModel newPieChart = new MddPieChartScreenModel(
                navUiModel, newPieChartSpec, fvmToRdscMapSpecIfAny, model);
        // A transition is only used when the bars of this chart map onto the slices of the pie;
        // otherwise the pie is shown directly.
        if (getBarChartHasBarForFixedDimAndBarSetForSlice(barChartSpec, newPieChartSpec)) {
            navUiModel.setScreenModel(
                    new MddTransitionScreenModel.PieChartToOrFromBarChartTransitionScreenModel(
                            navUiModel, time, newPieChart, createSnapshot(), false));
        } else {
            navUiModel.setScreenModel(newPieChart);
        }
    }

    protected void setScreenModelForBarChartSpec(long time, MddChartSpec.BarChart newBarChartSpec, MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny)
            throws Exception {
        MddBarChartScreenModel newBarChart = new MddBarChartScreenModel(
                navUiModel, newBarChartSpec, fvmToRdscMapSpecIfAny, model);
        // Nesting is checked in both directions, so drilling into a nested chart and backing out
        // of it both animate.
        if (getFirstBarChartIsNestedWithinSecond(newBarChartSpec, barChartSpec)
                || getFirstBarChartIsNestedWithinSecond(barChartSpec, newBarChartSpec)) {
            // True only when this chart has a series dim and the new one has a group dim, which
            // the transition receives as its last argument.
            boolean seriesNested = haveBarSeriesDim && newBarChartSpec.getBarGroupDimIdIfAny() != null;
            navUiModel.setScreenModel(
                    new MddTransitionScreenModel.BarChartToOrFromNestedTransitionScreenModel(
                            navUiModel, time, createSnapshot(), newBarChart, seriesNested));
        } else {
            navUiModel.setScreenModel(new MddBarChartScreenModel(
                    navUiModel, newBarChartSpec, fvmToRdscMapSpecIfAny, model));
        }
    }

    protected void setScreenModelForLineChartSpec(MddChartSpec.LineChart newLineChartSpec, MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny)
            throws Exception {
        navUiModel.setScreenModel(new MddLineChartScreenModel(
                navUiModel, newLineChartSpec, fvmToRdscMapSpecIfAny, model));
    }

    // private helping methods

    private static MddChartDataModel.SelectableDimValueSet computeBarGroupMemberSet(MddChartSpec.BarChart barChartSpec,
                                                                                    MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny, MddChartDataModel chartDataModel) {
        // With a group dim, the members are the bar dim values for the fixed dims with their
        // default values; without one, a single member at index 0 labeled with the bar dim's label
        // stands for the one bar.
        return barChartSpec.getBarGroupDimIdIfAny() != null
                ? MddNonBadChartScreenModel.computeDimValueSetForFixedDimsWithDefaultValues(
                barChartSpec, chartDataModel,
                barChartSpec.getBarDimId(), barChartSpec.getNumFixedDims())
                : new MddChartDataModel.SelectableDimValueSet("",
                new int[1], new String[]{chartDataModel.getDimLabel(fvmToRdscMapSpecIfAny, barChartSpec.getBarDimId())});
    }

    private static MddChartDataModel.SelectableDimValueSet computeDataSeriesSet(
            MddChartSpec.BarChart barChartSpec,
            MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny,
            MddChartDataModel chartDataModel) {
        // Without a group dim this stays null and is passed to getDimLabel as it stands.
        String barDimIdIfHaveBarGroupDim = barChartSpec.getBarGroupDimIdIfAny() != null
                ? barChartSpec.getBarDimId()
                : null;
        // With a series dim, the segments are its values for the fixed dims with their default
        // values; without one, a single member at index 0 gives each bar exactly one segment.
        return barChartSpec.getBarSeriesDimIdIfAny() != null
                ? MddNonBadChartScreenModel.computeDimValueSetForFixedDimsWithDefaultValues(
                barChartSpec, chartDataModel, barChartSpec.getBarSeriesDimIdIfAny(), barChartSpec.getNumFixedDims())
                : new MddChartDataModel.SelectableDimValueSet("",
                new int[1], new String[]{chartDataModel.getDimLabel(fvmToRdscMapSpecIfAny, barDimIdIfHaveBarGroupDim)});
    }

    private MddBarChartScreenModel createSnapshot() {
        // Used for every transition so the start or end state keeps its own copy of the height and
        // label arrays.
        return new MddBarChartScreenModel(this);
    }

    private void initValues() {
        // Recomputed on each call, so a fixed-dim change resets the selection to the default.
        selectedAbscissaDimValueIndex = computeDefaultDimValueIndexGivenFixedDimsIfAny(abscissaDimId);
        abscissaDimValueSet = MddNonBadChartScreenModel.computeDimValueSetForFixedDimsWithDefaultValues(
                barChartSpec, model.getDataModel(), abscissaDimId, numFixedDims);
        barGroupMemberSet = computeBarGroupMemberSet(barChartSpec, fvmToRdscMapSpecIfAny, model.getDataModel());
        dataSeriesSet = computeDataSeriesSet(barChartSpec, fvmToRdscMapSpecIfAny, model.getDataModel());

        int numAbscissaDimValues = abscissaDimValueSet.getNumDimValues();
        int numBars = barGroupMemberSet.getNumDimValues();
        int numDataSeries = dataSeriesSet.getNumDimValues();

        // compute absolute bar heights
        double[][][] barHeightsss = new double[numAbscissaDimValues][][];
        barValueLabelsss = new String[numAbscissaDimValues][][];
        barTotalLabelss = new String[numAbscissaDimValues][];

        // This can only happen with a group dim whose value set is empty, since the other case
        // always yields one member.
        if (numBars == 0) {
            // The substituted one-member set keeps getNumBarsPerAbscissaDimValue at 1, matching
            // the single zero-height bar built below.
            barGroupMemberSet = new MddChartDataModel.SelectableDimValueSet(
                    "", new int[1], new String[]{"No Data"});
            barRelHeightsss = new double[numAbscissaDimValues][][];
            for (int abscissaBarIndex = 0; abscissaBarIndex < barRelHeightsss.length; abscissaBarIndex++) {
                barValueLabelsss[abscissaBarIndex] = new String[1][];
                barRelHeightsss[abscissaBarIndex] = new double[1][];
                barTotalLabelss[abscissaBarIndex] = new String[]{""};
                // Each abscissa position gets one bar with one segment of relative height 0.0 and
                // empty labels, so getters indexed at 0 do not fail.
                for (int barIndex = 0; barIndex < barRelHeightsss[abscissaBarIndex].length; barIndex++) {
                    barValueLabelsss[abscissaBarIndex][barIndex] = new String[]{""};
                    barRelHeightsss[abscissaBarIndex][barIndex] = new double[]{0.0};
                }
            }
            // maxBarHeight, minBarHeight and maxBarRange keep the values computeMaxBarRange left.
            includesNegativeBars = false;
            return;
        }

        // prepare query dimId and dimValueIndex arrays
        String[] dimIds;
        int[] dimValueIndices;
        {
            // Layout of the query arrays is fixed dims first, then abscissa, then bar, then
            // series; for example two fixed dims with both group and series dims give five slots,
            // with the abscissa at 2, bar at 3 and series at 4.
            int numDims = 0;
            if (haveBarGroupDim) {
                numDims = numFixedDims + 2;  // fixed dims + abscissa + bar
            } else {
                numDims = numFixedDims + 1; // fixed dims + abscissa
            }
            if (haveBarSeriesDim) {
                numDims++;      // plus bar series dim
            }
            dimIds = new String[numDims];
            dimValueIndices = new int[numDims];
            // Fixed-dim slots take the currently selected values and stay fixed for every query in
            // this call.
            for (int fixedDimIndex = 0; fixedDimIndex < numFixedDims; fixedDimIndex++) {
                dimIds[fixedDimIndex] = barChartSpec.getFixedDimId(fixedDimIndex);
                dimValueIndices[fixedDimIndex] = getSelectedFixedDimValueIndex(fixedDimIndex);
            }
            dimIds[numFixedDims] = abscissaDimId;
            if (haveBarGroupDim) {
                dimIds[numFixedDims + 1] = barDimIdIfHaveBarGroupDim;
            }
            if (haveBarSeriesDim) {
                // barSeriesDimId last
                dimIds[numFixedDims + (haveBarGroupDim ? 2 : 1)] = barSeriesDimIdIfHaveBarSeriesDim;
            }
        }

        // The same dimValueIndices array is reused: each loop level overwrites only its own slot,
        // so slots set by outer loops stay valid for the inner queries.
        for (int abscissaDimValueIndex = 0; abscissaDimValueIndex < numAbscissaDimValues; abscissaDimValueIndex++) {
            barHeightsss[abscissaDimValueIndex] = new double[numBars][];
            barValueLabelsss[abscissaDimValueIndex] = new String[numBars][];
            barTotalLabelss[abscissaDimValueIndex] = new String[numBars];
            // Converts the abscissa position into the data-model index that the query expects.
            dimValueIndices[numFixedDims] = abscissaDimValueSet.getDimValueIndex(abscissaDimValueIndex);
            for (int barIndex = 0; barIndex < numBars; barIndex++) {
                barHeightsss[abscissaDimValueIndex][barIndex] = new double[numDataSeries];
                barValueLabelsss[abscissaDimValueIndex][barIndex] = new String[numDataSeries];
                if (haveBarGroupDim) {
                    // Without a group dim there is no bar slot and barIndex is always 0.
                    dimValueIndices[numFixedDims + 1] = barGroupMemberSet.getDimValueIndex(barIndex);
                }
                for (int dataSeriesIndex = 0; dataSeriesIndex < numDataSeries; dataSeriesIndex++) {
                    if (haveBarSeriesDim) {
                        dimValueIndices[numFixedDims + (haveBarGroupDim ? 2 : 1)] = dataSeriesSet.getDimValueIndex(dataSeriesIndex);
                    }
                    // One tuple sum per abscissa, bar and segment, taken over the spec's relation
                    // for the dims in dimIds.
                    MddChartDataModel.TupleSumValue tupleSumValue =
                            model.getDataModel().computeTupleSumValue(barChartSpec.getRelationId(), dimIds, dimValueIndices);
                    // A missing tuple counts as zero height and is labeled with the dash label
                    // rather than a number.
                    if (tupleSumValue == null) {
                        barHeightsss[abscissaDimValueIndex][barIndex][dataSeriesIndex] = 0.0;
                        barValueLabelsss[abscissaDimValueIndex][barIndex][dataSeriesIndex] = EMPTY_BAR_VALUE_LABEL;
                    } else {
                        barHeightsss[abscissaDimValueIndex][barIndex][dataSeriesIndex] = tupleSumValue.getValue();
                        barValueLabelsss[abscissaDimValueIndex][barIndex][dataSeriesIndex] = tupleSumValue.getLabel();
                    }
                }
                // The total is the plain sum of raw values, so positive and negative segments
                // cancel; missing tuples add 0.0.
                if (haveBarSeriesDim) {
                    // report total for this bar via the barTotalLabelss
                    double totalBarHeight = 0.0;
                    for (int seriesIndex = 0; seriesIndex < numDataSeries; seriesIndex++) {
                        totalBarHeight += barHeightsss[abscissaDimValueIndex][barIndex][seriesIndex];
                    }
                    barTotalLabelss[abscissaDimValueIndex][barIndex] = UaNumberUtils.doubleToString(totalBarHeight);
                } else {
                    // Without a series dim the data series set has one member, so this copies that
                    // segment's label; the check on the count keeps index 0 in bounds.
                    barTotalLabelss[abscissaDimValueIndex][barIndex] = numDataSeries > 0
                            ? barValueLabelsss[abscissaDimValueIndex][barIndex][0]
                            : EMPTY_BAR_VALUE_LABEL;
                }
            }
        }

        // scale the bars relative to max bar range and populate includesNegativeBars
        includesNegativeBars = false;
        // A second pass converts raw values to fractions of maxBarRange after all queries are
        // done.
        barRelHeightsss = new double[numAbscissaDimValues][][];
        for (int abscissaDimValueIndex = 0; abscissaDimValueIndex < numAbscissaDimValues; abscissaDimValueIndex++) {
            barRelHeightsss[abscissaDimValueIndex] = new double[barHeightsss[abscissaDimValueIndex].length][];
            for (int barIndex = 0; barIndex < barHeightsss[abscissaDimValueIndex].length; barIndex++) {
                barRelHeightsss[abscissaDimValueIndex][barIndex] = new double[barHeightsss[abscissaDimValueIndex][barIndex].length];
                for (int dataSeriesIndex = 0; dataSeriesIndex < barHeightsss[abscissaDimValueIndex][barIndex].length; dataSeriesIndex++) {
                    double barSegmentHeight = barHeightsss[abscissaDimValueIndex][barIndex][dataSeriesIndex];
                    // A range of 0.0 happens when every value is zero, when there are no bars, or
                    // when a fixed dim has no values; the guard avoids dividing by it.
                    double barSegmentRelHeight = maxBarRange > 0.0 ? barSegmentHeight / maxBarRange : 0.0;
                    barRelHeightsss[abscissaDimValueIndex][barIndex][dataSeriesIndex] = barSegmentRelHeight;
                    if (barSegmentHeight < 0.0) {
                        // This flag is cleared above and only ever set here on this path.
                        includesNegativeBars = true;
                    }
                }
            }
        }
    }

    /**
     * Computes the max and min bar heights and the resulting bar range.
     */
    private void computeMaxBarRange() {
        // These sets use the fixed dims' default values; initValues computes them again the same
        // way.
        barGroupMemberSet = computeBarGroupMemberSet(barChartSpec, fvmToRdscMapSpecIfAny, model.getDataModel());
        dataSeriesSet = computeDataSeriesSet(barChartSpec, fvmToRdscMapSpecIfAny, model.getDataModel());
        int numBars = barGroupMemberSet.getNumDimValues();
        int numDataSeries = dataSeriesSet.getNumDimValues();

        // Both extremes start at 0.0 and only ever move away from it, so an all-positive chart
        // still has minBarHeight 0.0.
        maxBarHeight = 0.0;
        minBarHeight = 0.0;

        // With no bars the range is 0.0 and initValues takes its "No Data" path.
        if (numBars <= 0) {
            maxBarRange = 0.0;
            return;
        }

        // prepare query dimId and dimValueIndex arrays
        String[] dimIds;
        int[] fixedDimValIndices;
        int[] dimValIndices;
        {
            int numDims = 0;
            if (haveBarGroupDim) {
                numDims = numFixedDims + 2;  // fixed dims + abscissa + bar
            } else {
                numDims = numFixedDims + 1; // fixed dims + abscissa
            }
            if (haveBarSeriesDim) {
                // plus bar series dim
                numDims++;
            }
            dimIds = new String[numDims];
            fixedDimValIndices = new int[numFixedDims];
            dimValIndices = new int[numDims];
            // Same slot layout as in initValues; only the fixed-dim slots change between
            // combinations.
            dimIds[numFixedDims] = abscissaDimId;
            if (haveBarGroupDim) {
                dimIds[numFixedDims + 1] = barDimIdIfHaveBarGroupDim;
            }
            if (haveBarSeriesDim) {
                // barSeriesDimId last
                dimIds[numFixedDims + (haveBarGroupDim ? 2 : 1)] = barSeriesDimIdIfHaveBarSeriesDim;
            }
        }

        // The bar range is measured over the values of the fixed dims, not only the selected ones.
        // This keeps the scale the same when a fixed dim value changes, which is why
        // handleFixedDimValueSet reruns initValues but not this method.
        // A chart without fixed dims is measured once, over its abscissa values alone.
        MddChartDataModel.SelectableDimValueSet[] fixedDimValueSets = new MddChartDataModel.SelectableDimValueSet[numFixedDims];
        int[] fixedDimNumValues = new int[numFixedDims];
        // Product of the fixed dims' value counts; for example 2 and 3 values give 6 combinations,
        // a single empty fixed dim gives 0 and skips the loop, and no fixed dims gives 1.
        int numCombinations = 1;
        for (int fixedDimIndex = 0; fixedDimIndex < numFixedDims; fixedDimIndex++) {
            dimIds[fixedDimIndex] = barChartSpec.getFixedDimId(fixedDimIndex);
            fixedDimValueSets[fixedDimIndex] = getSelectableFixedDimValueSet(fixedDimIndex);
            fixedDimNumValues[fixedDimIndex] = fixedDimValueSets[fixedDimIndex].getNumDimValues();
            numCombinations *= fixedDimNumValues[fixedDimIndex];
        }
        for (int combinationIndex = 0; combinationIndex < numCombinations; combinationIndex++) {
            // Fills fixedDimValIndices with positions within each fixed dim's value set, which the
            // loop below converts to data-model indices.
            getDimValueCombination(combinationIndex, numFixedDims, fixedDimNumValues, fixedDimValIndices);
            for (int fixedDimIndex = 0; fixedDimIndex < numFixedDims; fixedDimIndex++) {
                // The converted indices go into both arrays: fixedDimValIndices selects the
                // abscissa values for this combination and dimValIndices feeds the queries.
                fixedDimValIndices[fixedDimIndex] = fixedDimValueSets[fixedDimIndex].getDimValueIndex(fixedDimValIndices[fixedDimIndex]);
                dimValIndices[fixedDimIndex] = fixedDimValIndices[fixedDimIndex];
            }

                // The abscissa values may differ between combinations, so they are recomputed for
                // each one.
                abscissaDimValueSet = MddNonBadChartScreenModel.computeDimValueSetForFixedDims(
                        barChartSpec, model.getDataModel(), abscissaDimId, fixedDimValIndices);
                int numAbscissaDimValues = abscissaDimValueSet.getNumDimValues();

                for (int barSetIndex = 0; barSetIndex < numAbscissaDimValues; barSetIndex++) {
                    dimValIndices[numFixedDims] = abscissaDimValueSet.getDimValueIndex(barSetIndex);
                    String barSetValue = abscissaDimValueSet.getDimValueLabel(barSetIndex);
                    for (int barIndex = 0; barIndex < numBars; barIndex++) {
                        if (haveBarGroupDim) {
                            dimValIndices[numFixedDims + 1] = barGroupMemberSet.getDimValueIndex(barIndex);
                            String barValue = barGroupMemberSet.getDimValueLabel(barIndex);
                        }
                        // Positive and negative segments are summed apart because a stacked bar
                        // grows up from zero for positive values and down for negative ones;
                        // segments 5, -3 and 7 give 12 and -3.
                        double posBarHeight = 0.0;
                        double negBarHeight = 0.0;
                        for (int dataSeriesIndex = 0; dataSeriesIndex < numDataSeries; dataSeriesIndex++) {
                            String dataSeriesValue = null;
                            if (haveBarSeriesDim) {
                                dimValIndices[numFixedDims + (haveBarGroupDim ? 2 : 1)] = dataSeriesSet.getDimValueIndex(dataSeriesIndex);
                                dataSeriesValue = dataSeriesSet.getDimValueLabel(dataSeriesIndex);
                            }
                            double segmentHeight = 0.0;
                            MddChartDataModel.TupleSumValue tupleSumValue =
                            	model.getDataModel().computeTupleSumValue(barChartSpec.getRelationId(), dimIds, dimValIndices);
	                        if (tupleSumValue != null) {
                            	segmentHeight = tupleSumValue.getValue();
                            }
                            // A zero or missing value falls into the positive sum and so leaves
                            // both extremes unchanged.
                            if (segmentHeight >= 0.0) {
                                posBarHeight += segmentHeight;
                            } else {
                                negBarHeight += segmentHeight;
                            }
                        }
                        if (posBarHeight > maxBarHeight) {
                            maxBarHeight = posBarHeight;
                        }
                        if (negBarHeight < minBarHeight) {
                            minBarHeight = negBarHeight;
                        }
                    }
                }
        }
        // For example a highest positive stack of 30 and a lowest negative stack of -10 give a
        // range of 40.
        maxBarRange = maxBarHeight - minBarHeight;
    }

    /**
     * Decodes a combination index as mixed-radix digits with the last fixed dim varying fastest;
     * with counts 2 and 3, index 4 gives 4 % 3 = 1 for the second dim, then 4 / 3 = 1 and 1 % 2 =
     * 1 for the first, so positions 1 and 1. A dim with zero values would make the modulo fail,
     * but numCombinations is then 0 and this is never called.
     */
    private void getDimValueCombination(int index, int numFixedDims, int numDimValues[], int[] dimValueIndices) {
        for (int dimIndex = numFixedDims - 1; dimIndex >= 0; dimIndex--) {
            dimValueIndices[dimIndex] = index % numDimValues[dimIndex];
            index /= numDimValues[dimIndex];
        }
    }

    /**
     * True when each bar of this chart matches one slice of the pie, which lets the two charts
     * animate into each other.
     */
    static boolean getBarChartHasBarForFixedDimAndBarSetForSlice(
            MddChartSpec.BarChart barChart,
            MddChartSpec.PieChart pieChart) {
        boolean result = false;
        int numBarFixedDims = barChart.getNumFixedDims();
        int numPieFixedDims = pieChart.getNumFixedDims();

        boolean hasBarGroupDim = barChart.getBarGroupDimIdIfAny() != null ? true : false;
        if (hasBarGroupDim) {
            // pieChart must have one more fixed dim than barChart
            if (numPieFixedDims == numBarFixedDims + 1
                    // barChart barDim   is the same as the pieChart's last fixed dim
                    && barChart.getBarDimId().equals(pieChart.getFixedDimId(numPieFixedDims - 1))
                    // barChart barGroup is the same as the pieChart's   slice dim
                    && barChart.getBarGroupDimIdIfAny().equals(pieChart.getSliceDimId())) {
                result = getFixedDimsAreTheSame(barChart, pieChart, numBarFixedDims);
            }
        } else {
            // barChart barDim must be the pieChart's slice dim, with the same number of fixed dims
            String barAbscissaDimId = barChart.getBarDimId();
            if (numPieFixedDims == numBarFixedDims && barAbscissaDimId.equals(pieChart.getSliceDimId())) {
                result = getFixedDimsAreTheSame(barChart, pieChart, numBarFixedDims);
            }
        }

        return result;
    }

    /**
     * Compares only the first numDimsToCompare fixed dim ids, in order; both charts must have at
     * least that many fixed dims.
     */
    private static boolean getFixedDimsAreTheSame(MddChartSpec.RdscChartSpec firstChart,
                                                  MddChartSpec.RdscChartSpec secondChart,
                                                  int numDimsToCompare) {
        for (int dimIndex = 0; dimIndex < numDimsToCompare; dimIndex++) {
            if (!firstChart.getFixedDimId(dimIndex).equals(secondChart.getFixedDimId(dimIndex))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines whether the first bar chart is nested within the second: both have the
     * same number of fixed dims, the first's bar group dim is the second's bar dim and
     * the first's bar dim is the second's bar series dim.
     *
     * @param firstBarChartSpec first chart
     * @param secondBarChartSpec second chart
     * @return true iff the first chart is nested within the second
     */
    private static boolean getFirstBarChartIsNestedWithinSecond(
            MddChartSpec.BarChart firstBarChartSpec,
            MddChartSpec.BarChart secondBarChartSpec) {
        // Each null check comes before the equals call that depends on it, and the chain stops at
        // the first false term.
        return firstBarChartSpec.getNumFixedDims()
                == secondBarChartSpec.getNumFixedDims()
                && firstBarChartSpec.getBarGroupDimIdIfAny() != null
                && secondBarChartSpec.getBarDimId() != null
                && firstBarChartSpec.getBarGroupDimIdIfAny().equals(secondBarChartSpec.getBarDimId())
                && firstBarChartSpec.getBarDimId() != null
                && secondBarChartSpec.getBarSeriesDimIdIfAny() != null
                && firstBarChartSpec.getBarDimId().equals(secondBarChartSpec.getBarSeriesDimIdIfAny());
    }
}
