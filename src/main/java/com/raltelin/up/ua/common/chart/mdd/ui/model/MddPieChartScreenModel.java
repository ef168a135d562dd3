package com.raltelin.up.ua.common.chart.mdd.ui.model;

import com.raltelin.chart.UaChartVisitor;
import com.raltelin.chart.mdd.model.MddChartSpec.BarChart;
import com.raltelin.chart.mdd.model.MddChartSpec.FvmToRdscMapSpec;
import com.raltelin.chart.mdd.model.MddChartSpec.LineChart;
import com.raltelin.chart.mdd.model.MddChartSpec.PieChart;
import com.raltelin.chart.mdd.model.MddChartSpec.RdscChartSpec;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel.ScreenModelVisitor;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel.TransitionScreenModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel.DimValueList;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel.SelectableDimValueSet;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel.TupleSumValue;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel.PieChartFixedDimTransitionScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel.PieChartSelectionTransitionScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel.PieChartToOrFromBarChartTransitionScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel.PieChartToOrFromNestedTransitionScreenModel;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.J2meHashSet;

/**
 * Screenmodel containing data for an MDD pie chart, along with all metadata
 * needed to decide how to display this data and where to navigate to next.
 */
public final class MddPieChartScreenModel extends MddNonBadChartScreenModel {
    /**
     * Shared with every snapshot made by the copy constructor; it is never reassigned after
     * construction.
     */
    private final PieChart pieChartSpec;
    /**
     * The values for each slice of the pie. These are aligned with
     * <code>sliceDimValueSet</code>, such that
     * <code>sliceValues[i] = {the values for sliceDimValueSet.getDimValueIndex(i)}</code>.
     */
    private TupleSumValue[] sliceValues;
    /**
     * The set of slices, as a dimension value set with the value labels being
     * used as slice labels and the number of dimension values being the number
     * of slices.
     */
    private SelectableDimValueSet sliceDimValueSet;
    /** The starting angles of every slice (0-360). */
    private int[] sliceStartingAngles;
    /**
     * The subtended angles of every slice (0-360, sums to 360). These are
     * proportional to the value of each slice (as a percentage of the total of
     * all values, scaled to angle).
     */
    private int sliceSubtendedAngles[];
    /**
     * Stays -1 only until the constructor runs initSlices; after that it is a valid slice index,
     * because initSlices always leaves at least one slice.
     */
    private int selectedSliceIndex = -1;

    /**
     * Slices are built from the data model first. The selection then moves to the model's
     * preferred dim value for the slice dim if that value is among the slices; otherwise slice 0
     * stays selected. A null spec is rejected only after the superclass constructor has already
     * run.
     */
    public MddPieChartScreenModel(final UaChartNavUiModel navUiModel, final PieChart pieChartSpec,
            final FvmToRdscMapSpec fvmToRdscMapSpecIfAny, final MddChartModel model) throws Exception {
        super(navUiModel, pieChartSpec, fvmToRdscMapSpecIfAny, model);
        if (pieChartSpec == null) {
            throw new IllegalArgumentException();
        }
        this.pieChartSpec = pieChartSpec;
        // Before selection to make sure we have at least one slice
        initSlices();
        // Select the very first slice.
        selectedSliceIndex = 0;
        // Update selection with the "preferred" dimvalue selection from the
        // model.
        final int selectedDimValueIndexIfAny = model.getPreferredDimValueIndexIfAny(pieChartSpec, pieChartSpec
                .getSliceDimId());
        // A negative preferred index means there is no preference. A preferred value that is not
        // among the slices also leaves slice 0 selected.
        if (selectedDimValueIndexIfAny >= 0) {
            final int numSlices = sliceDimValueSet.getNumDimValues();
            for (int i = 0; i < numSlices; ++i) {
                if (selectedDimValueIndexIfAny == sliceDimValueSet.getDimValueIndex(i)) {
                    selectedSliceIndex = i;
                    break;
                }
            }
        }
        // initSlices() already computed slice subtended angles, just compute
        // starting angles.
        computeStartingAngles();
    }

    /**
     * Snapshot copy. The slice value array gets its own array, but the TupleSumValue objects and
     * the slice dim value set are shared with the original.
     */
    private MddPieChartScreenModel(final MddPieChartScreenModel other) {
        super(other);
        pieChartSpec = other.pieChartSpec;
        sliceDimValueSet = other.sliceDimValueSet;
        sliceValues = new TupleSumValue[other.sliceValues.length];
        System.arraycopy(other.sliceValues, 0, sliceValues, 0, other.sliceValues.length);
        sliceSubtendedAngles = J2meArrayUtils.cloneInts(other.sliceSubtendedAngles);
        sliceStartingAngles = J2meArrayUtils.cloneInts(other.sliceStartingAngles);
        selectedSliceIndex = other.selectedSliceIndex;
    }

    public PieChart getPieChartSpec() {
        return pieChartSpec;
    }

    public int getNumSlices() {
        return sliceValues.length;
    }

    public int getSelectedSliceIndex() {
        return selectedSliceIndex;
    }

    public int getSliceStartingAngle(final int sliceIndex) {
        return sliceStartingAngles[sliceIndex];
    }

    public int getSliceSubtendedAngle(final int sliceIndex) {
        return sliceSubtendedAngles[sliceIndex];
    }

    public String getSliceDimValueLabel(final int sliceIndex) {
        return sliceDimValueSet.getDimValueLabel(sliceIndex);
    }

    public DimValueList getSliceDimValueList() {
        return sliceDimValueSet;
    }

    public String getSliceValueLabel(final int sliceIndex) {
        return sliceValues[sliceIndex].getLabel();
    }

    /**
     * No modulo is applied, so the result can exceed 359. For example, start 350 and subtended 30
     * give 365. With subtended 25 the half is truncated to 12.
     */
    public int computeSliceMidAngle(final int sliceIndex) {
        return sliceStartingAngles[sliceIndex] + (sliceSubtendedAngles[sliceIndex] / 2); // integer
                                                                                         // division
    }

    public void setSelectedSliceIndex(final int newSelectedSliceIndex) {
        // A negative index is accepted and leaves the model's preferred dim value unchanged.
        // Starting angles are not recomputed here.
        if (newSelectedSliceIndex >= sliceSubtendedAngles.length) {
            throw new IllegalArgumentException();
        }
        if (selectedSliceIndex != newSelectedSliceIndex) {
            selectedSliceIndex = newSelectedSliceIndex;
            // set the "preferred" dimvalue selection to be the newly-selected
            // slice.
            if (selectedSliceIndex >= 0) {
                model.setPreferredDimValueIndex(pieChartSpec.getSliceDimId(), sliceDimValueSet
                        .getDimValueIndex(selectedSliceIndex));
            }
        }
    }

    /**
     * The snapshot is taken before the selection changes, so it holds the start state. This live
     * model becomes the end state, and the transition becomes the nav model's current screen.
     */
    public void setSelectedSliceIndexWithTransition(final long time, final int newSelectedSliceIndex) {
        if (newSelectedSliceIndex < 0 || newSelectedSliceIndex >= sliceSubtendedAngles.length) {
            throw new IllegalArgumentException();
        }
        if (selectedSliceIndex != newSelectedSliceIndex) {
            final MddPieChartScreenModel oldPieChart = createSnapshot();
            selectedSliceIndex = newSelectedSliceIndex;
            // set the "preferred" dimvalue selection to be the newly-selected
            // slice.
            model.setPreferredDimValueIndex(pieChartSpec.getSliceDimId(), sliceDimValueSet
                    .getDimValueIndex(selectedSliceIndex));
            navUiModel
                    .setScreenModel(new PieChartSelectionTransitionScreenModel(navUiModel, time, oldPieChart, this));
        }
    }

    /**
     * Returns the maximum difference in slice size between this pie chart and
     * another, normalized into the range 0 to 1. It is required that the other
     * pie chart has the same number of slices, and that those slices are in the
     * same order as this pie chart.
     */
    public double getMaxSliceSizeDifference(final MddPieChartScreenModel other) {
        // Both angles are scaled to fractions of a full turn. For example, 90 vs 120 degrees gives
        // |0.25 - 0.333| = 0.083. The other chart must have at least as many slices, or the index
        // runs past its arrays.
        final int numSlices = getNumSlices();
        double maximumDifference = 0;
        for (int sliceIndex = 0; sliceIndex < numSlices; ++sliceIndex) {
            final double difference = Math.abs(getSliceSubtendedAngle(sliceIndex) / 360D
                    - other.getSliceSubtendedAngle(sliceIndex) / 360D);
            if (difference > maximumDifference) {
                maximumDifference = difference;
            }
        }
        return maximumDifference;
    }

    @Override
    public void accept(final ScreenModelVisitor visitor) {
        visitor.visit(this);
    }

    // /// MddNonBadChartScreenModel overriding

    @Override
    protected void handleFixedDimValueSet() {
        // Keeps the previously selected slice dim value selected if it is still present after the
        // fixed dims change.
        initSlices();
    }

    @Override
    protected TransitionScreenModel getFixedDimTransitionScreenModelIfAny(final int dimIndex, final int valueIndex) {
        // The snapshot receives the new fixed-dim value, while this unchanged model serves as the
        // old chart. The start time is taken from the wall clock, not passed in.
        final MddPieChartScreenModel newScreenModel = createSnapshot();
        newScreenModel.updateFixedDimsWithNewValue(dimIndex, valueIndex);
        return new PieChartFixedDimTransitionScreenModel(navUiModel, System.currentTimeMillis(), this, newScreenModel);
    }

    @Override
    protected void setScreenModelForChartSubtype(final long time, final RdscChartSpec untypedNextChartSpec,
            final FvmToRdscMapSpec fvmToRdscMapSpecIfAny) throws Exception {
        // Switch source chart type
        untypedNextChartSpec.accept(new UaChartVisitor() {
            // Pie and bar targets get the time so they can animate. A line chart target is swapped
            // in with no transition.
            public void visit(final PieChart nextChart) throws Exception {
                setScreenModelForPieChartSpec(time, nextChart, fvmToRdscMapSpecIfAny);
            }

            public void visit(final BarChart nextChart) throws Exception {
                setScreenModelForBarChartSpec(time, nextChart, fvmToRdscMapSpecIfAny);
            }

            public void visit(final LineChart nextChart) throws Exception {
                setScreenModelForLineChartSpec(nextChart, fvmToRdscMapSpecIfAny);
            }
        });
    }

    protected void setScreenModelForPieChartSpec(final long time, final PieChart newPieChartSpec,
            final FvmToRdscMapSpec fvmToRdscMapSpecIfAny) throws Exception {
        boolean isTransitionToOrFromNestedChart = false;
        boolean isTransitionToNestedChart = false;
        // The new chart having one more fixed dim than this one, drawn from this chart's dims,
        // means drilling in. The reverse test means going back out to the parent.
        if (getFirstPieChartIsNestedWithinSecond(newPieChartSpec, pieChartSpec)) { // if
                                                                                   // the
                                                                                   // new
                                                                                   // chart
                                                                                   // is
                                                                                   // a
                                                                                   // nested
                                                                                   // chart
                                                                                   // off
                                                                                   // this
                                                                                   // chart
            isTransitionToOrFromNestedChart = true;
            isTransitionToNestedChart = true;
        } else if (getFirstPieChartIsNestedWithinSecond(pieChartSpec, newPieChartSpec)) { // else
                                                                                          // if
                                                                                          // the
                                                                                          // new
                                                                                          // chart
                                                                                          // is
                                                                                          // the
                                                                                          // parent
                                                                                          // chart
                                                                                          // of
                                                                                          // this
                                                                                          // chart
            isTransitionToOrFromNestedChart = true;
            isTransitionToNestedChart = false;
        }
        // Built on the same data model, so it picks up the preferred dim value that this chart's
        // selection last set.
        final MddPieChartScreenModel newPieChart = new MddPieChartScreenModel(navUiModel, newPieChartSpec,
                fvmToRdscMapSpecIfAny, model);
        if (isTransitionToOrFromNestedChart) {
            final MddPieChartScreenModel snapshot = createSnapshot();
            // Recomputed on the copy so the start state centers the currently selected slice.
            // setSelectedSliceIndex can change the selection without updating the starting angles.
            snapshot.computeStartingAngles();
            navUiModel
                    .setScreenModel(new PieChartToOrFromNestedTransitionScreenModel(navUiModel, time, snapshot,
                            newPieChart, isTransitionToNestedChart));
        } else { // isTransitionToOrFromNestedChart == false
            navUiModel.setScreenModel(newPieChart);
        }
    }

    protected void setScreenModelForBarChartSpec(final long time, final BarChart newBarChartSpec,
            final FvmToRdscMapSpec fvmToRdscMapSpecIfAny) throws Exception {
        final MddBarChartScreenModel newBarChart = new MddBarChartScreenModel(navUiModel, newBarChartSpec,
                fvmToRdscMapSpecIfAny, model);
        // The pie-to-bar animation is used only when this check on the bar chart passes; otherwise
        // the bar chart replaces this screen directly.
        if (MddBarChartScreenModel.getBarChartHasBarForFixedDimAndBarSetForSlice(newBarChartSpec, pieChartSpec)) {
            navUiModel.setScreenModel(new PieChartToOrFromBarChartTransitionScreenModel(navUiModel, time,
                    createSnapshot(), newBarChart, true));
        } else { // pieChartSpecBarChartDoesNotHaveBarForFixedAndSliceDimBarSets
            navUiModel.setScreenModel(newBarChart);
        }
    }

    protected void setScreenModelForLineChartSpec(final LineChart newLineChartSpec,
            final FvmToRdscMapSpec fvmToRdscMapSpecIfAny) throws Exception {
        navUiModel.setScreenModel(new MddLineChartScreenModel(navUiModel, newLineChartSpec, fvmToRdscMapSpecIfAny,
                model));
    }

    // /// Private helpers

    private MddPieChartScreenModel createSnapshot() {
        return new MddPieChartScreenModel(this);
    }

    /**
     * Create and populate <code>sliceValues</code>, ensuring the selected slice
     * is valid and that all fixed dims have valid selected values.
     */
    private void initSlices() {
        int oldSelectedSliceDimValueIndexIfAny;
        // The dim value, not the slice position, is remembered, so the same value can be
        // reselected after the slice set changes. It is -1 on the first call, when the set is
        // still null.
        if (sliceDimValueSet != null && selectedSliceIndex >= 0) {
            oldSelectedSliceDimValueIndexIfAny = sliceDimValueSet.getDimValueIndex(selectedSliceIndex);
        } else {
            oldSelectedSliceDimValueIndexIfAny = -1;
        }

        // Compute the dimvalue set for the slices, which is the set of dim
        // values for this slice dim, with the complication that only one value
        // for each fixed dim is visible at a time. This function also handles
        // checking that all of the fixed dim values are set to something that is
        // present in the cube.
        sliceDimValueSet = computeDimValueSetForFixedDimsWithDefaultValues(pieChartSpec, model.getDataModel(),
                pieChartSpec.getSliceDimId(), pieChartSpec.getNumFixedDims());
        final int numSlices = sliceDimValueSet.getNumDimValues();

        // Compute the values of the slices.
        sliceValues = new TupleSumValue[numSlices];
        final int numFixedDims = pieChartSpec.getNumFixedDims();
        // Fixed dims come first in spec order and the slice dim is last. With 2 fixed dims the
        // arrays have length 3, and only index 2 changes per slice.
        final int numDims = numFixedDims + 1;
        final String relationId = pieChartSpec.getRelationId();
        final String[] dimIds = new String[numDims];
        final int[] dimValueIndices = new int[numDims];
        int i;
        for (i = 0; i < numFixedDims; ++i) {
            dimIds[i] = pieChartSpec.getFixedDimId(i);
            // Read after the dim value set is computed, because that call is where the fixed-dim
            // selections are checked against the cube.
            dimValueIndices[i] = getSelectedFixedDimValueIndex(i);
        }
        dimIds[numFixedDims] = pieChartSpec.getSliceDimId();
        for (i = 0; i < numSlices; ++i) {
            dimValueIndices[numFixedDims] = sliceDimValueSet.getDimValueIndex(i);
            // Compute pie chart data for this slice and add to datamodel.
            sliceValues[i] = model.getDataModel().computeTupleSumValue(relationId, dimIds, dimValueIndices);
        }

        if (numSlices > 0) {
            // Reset before searching, so an old value that is no longer present falls through to
            // slice 0.
            selectedSliceIndex = -1;
            // If there was an old slice selected, try to find that particular
            // slice in the new pie chart.
            if (oldSelectedSliceDimValueIndexIfAny >= 0) {
                for (i = 0; i < numSlices; ++i) {
                    if (oldSelectedSliceDimValueIndexIfAny == sliceDimValueSet.getDimValueIndex(i)) {
                        selectedSliceIndex = i;
                        break;
                    }
                }
            }
            // If slice was not selected, just select the first slice.
            if (selectedSliceIndex < 0) {
                selectedSliceIndex = 0;
            }

            // Compute the angles of the slices, ensuring that they sum to 360.

            // First, get the total value of all slices. This is used as the
            // denominator when computing each slice's size.
            double valueSum = 0D;
            for (i = 0; i < sliceValues.length; ++i) {
                final double value = sliceValues[i].getValue();
                // Zero and negative values are left out of the total, and below they start with a
                // 0-degree slice.
                if (!(value <= 0D)) {
                    valueSum += value;
                }
            }
            // If there were no positive slices that add up to anything, avoid
            // dividing by zero.
            if (valueSum <= 0D) {
                // With no positive values every slice rounds to 0, so the correction loop deals
                // out 360 one degree at a time. Three such slices end up at 120 each.
                valueSum = 1D;
            }
            // Compute the initial, scaled, ROUNDED slice sizes. Note that since
            // we only have integer precision, it is possible for the sum of the
            // rounded portions to not be equal to 360.
            sliceSubtendedAngles = new int[sliceValues.length];
            int angleSum = 0;
            for (i = 0; i < sliceValues.length; ++i) {
                final double value = sliceValues[i].getValue();
                int subtendedAngle;
                if (value <= 0D) {
                    subtendedAngle = 0;
                } else {
                    final double angle = 360D * (value / valueSum);
                    // Round down or up, depending on the decimal component.
                    double floorAngle = Math.floor(angle);
                    // Round half up: 119.5 becomes 120 and 119.4 becomes 119.
                    if (angle - floorAngle >= 0.5D) {
                        floorAngle += 1D;
                    }
                    subtendedAngle = (int) floorAngle;
                }
                sliceSubtendedAngles[i] = subtendedAngle;
                angleSum += subtendedAngle;
            }
            // Make the final sum of all slice angles equal 360. To do this we
            // take the "missing" angle and cycle through the slices, adding or
            // subtracting units of angle one-by-one until the final total is
            // 360.
            int amountOfAngleToDistribute = 360 - angleSum;
            // With 7 equal slices each rounds to 51, for a sum of 357, so slices 0 to 2 gain one
            // degree each. With 16 equal slices each rounds to 23, for a sum of 368, so slices 0
            // to 7 lose one each.
            final int increment = amountOfAngleToDistribute >= 0 ? 1 : -1;
            // Terminates because each step moves the remainder one unit toward zero. The modulo is
            // safe because this branch requires at least one slice.
            for (int sliceIndex = 0; amountOfAngleToDistribute != 0;) {
                sliceSubtendedAngles[sliceIndex] += increment;
                amountOfAngleToDistribute -= increment;
                sliceIndex = (sliceIndex + 1) % sliceValues.length;
            }

            // Now add the computed starting angle.
            computeStartingAngles();
        } else {
            // No data means create a single pie slice with "No Data" as the
            // label.
            sliceDimValueSet = new SelectableDimValueSet(pieChartSpec.getSliceDimId(), new int[] { -1 },
                    new String[] { "No Data" });
            sliceValues = new TupleSumValue[] { new TupleSumValue("No Data", 1D) };
            sliceSubtendedAngles = new int[] { 360 };
            sliceStartingAngles = new int[1];
            selectedSliceIndex = 0;
        }
    }

    /**
     * When slices exist, selectedSliceIndex must be a valid index. For angles 90, 180, 90 with
     * slice 1 selected, the start is 360-90-90 = 180. This gives starts 180, 270 and 450%360 = 90,
     * and slice 1's middle lands at 0.
     */
    private void computeStartingAngles() {
        sliceStartingAngles = new int[sliceSubtendedAngles.length];
        if (sliceSubtendedAngles.length > 0) {
            // Compute the starting angles ensuring that the selected slice is
            // centered at 0 degrees.
            int startingAngle = 360;
            for (int i = 0; i < selectedSliceIndex; ++i) {
                startingAngle -= sliceSubtendedAngles[i];
            }
            startingAngle -= sliceSubtendedAngles[selectedSliceIndex] / 2; // Center
                                                                           // selected
                                                                           // slice
            int angle = startingAngle;
            for (int i = 0; i < sliceSubtendedAngles.length; ++i) {
                sliceStartingAngles[i] = angle % 360;
                angle += sliceSubtendedAngles[i];
            }
        }
    }

    /**
     * If the first pie chart has exactly one more fixed dim than the second pie
     * chart, and every fixed dim of the first pie chart is either a fixed dim
     * or the slice dim of the second pie chart, then this function returns
     * true. Otherwise, it returns false.
     *
     * @param firstPieChart
     *            cannot be null.
     * @param secondPieChart
     *            cannot be null
     * @return true if the two parameters represent nested pie charts, as defined
     *         above; false, otherwise.
     * @throws NullPointerException
     *             if either parameter is null.
     */
    private static boolean getFirstPieChartIsNestedWithinSecond(final PieChart firstPieChart,
            final PieChart secondPieChart) {
        // With the second chart's fixed dims [A] and slice dim S, fixed dims [A, S] are nested,
        // while [A, B] are not. The first chart's slice dim is not compared.
        boolean result = false;
        final int numFirstFixedDims = firstPieChart.getNumFixedDims();
        final int numSecondFixedDims = secondPieChart.getNumFixedDims();
        if (numFirstFixedDims == numSecondFixedDims + 1) {
            final J2meHashSet secondFixedDimIdSet = new J2meHashSet();
            int i;
            for (i = 0; i < numSecondFixedDims; ++i) {
                secondFixedDimIdSet.add(secondPieChart.getFixedDimId(i));
            }
            String firstDimId;
            i = 0;
            for (; i < numFirstFixedDims; ++i) {
                firstDimId = firstPieChart.getFixedDimId(i);
                if (!secondFixedDimIdSet.contains(firstDimId) && !secondPieChart.getSliceDimId().equals(firstDimId)) {
                    break;
                }
            }
            if (i == numFirstFixedDims) {
                result = true;
            }
        }
        return result;
    }
}
