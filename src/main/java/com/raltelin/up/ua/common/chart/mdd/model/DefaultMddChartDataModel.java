/*
 * Answers chart queries about dimensions, preferred values and tuple values by reading the MDD
 * widget controller on every call; nothing is cached, so results follow the controller's current
 * definition and data set. The tuple lookups share one path: resolve the relation by id, build a
 * read-only map of fixed dimension values with computeFixedDimValueMap, then iterate the matching
 * tuples of the data set. Selectable values are the values the data set allows for one dimension
 * under such a map, then narrowed by the chart's inclusion rule for that dimension. Most failures
 * are logged and turned into placeholder results ("?", "-", empty arrays or empty sets) rather
 * than thrown.
 */
package com.raltelin.up.ua.common.chart.mdd.model;

import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.mdd.MddDefinition;
import com.raltelin.up.ua.common.mdd.MultidimDataSet;
import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.mdd.Tuple;
import com.raltelin.up.ua.common.rd.RdTableConfig;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.rd.dim.RdDimValueMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSet;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSetMap;
import com.raltelin.up.ua.common.rd.dim.RdTupleSet;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.UaNumberUtils;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.util.j2me.collections.WlArrayList;
import com.raltelin.util.text.NumberParser;

public final class DefaultMddChartDataModel implements MddChartDataModel {
    private final NumberParser numberParser;
    private final FrameWidgetAdapter frameWidget;
    /**
     * Source of the definition, dimension state and data set; every query below goes through it.
     */
    private final MddWidgetController mddWidget;
    
    public DefaultMddChartDataModel(final NumberParser numberParser, final FrameWidgetAdapter frameWidget, final MddWidgetController widget) {
        super();
        
        // All three collaborators are required, so a null fails here instead of at first use.
        if (numberParser == null || frameWidget == null || widget == null) {
            throw new IllegalArgumentException();
        }
        
        this.numberParser = numberParser;
        this.frameWidget = frameWidget;
        this.mddWidget = widget;
    }
    
    public MddDefinition getMddDefinition() {
        return this.mddWidget.getMddDefinition();
    }
    
    public MultidimDataSet getMds() {
        return this.mddWidget.getMds();
    }

    public RdTableConfig getTableConfig() {
        return this.mddWidget.getTableConfig();
    }
    
    //
    // MddChartDataModel...
    //
    
    public String getDimLabel(final MddChartSpec.FvmToRdscMapSpec mapSpecIfAny, final String dimId) {
        // An unknown dimension id yields "?" rather than null, so the result can always be
        // displayed.
        final RdDim dim = this.mddWidget.getMddDefinition().getDimState().getDimIfAnyForId(dimId);
        return dim != null ? dim.getLabel() : "?";
    }
    
    public int getDimValueIndex(final String dimId, final String dimValueLabel) {
        final RdDim dim = this.mddWidget.getMddDefinition().getDimState().getDimIfAnyForId(dimId);
        // -1 signals an unknown dimension; for a known one the result comes straight from the
        // dimension's own label lookup.
        return dim != null ? dim.getDimValueSelForLabel(dimValueLabel) : -1;
    }
    
    public String getDimValueLabel(final String dimId, final int dimValueIndex) {
        final RdDim dim = this.mddWidget.getMddDefinition().getDimState().getDimIfAnyForId(dimId);
        return dim != null ? dim.getValueLabelString(dimValueIndex) : "?";
    }
    
    /**
     * Returns the namespace's preferred value for the dimension only if the chart's inclusion rule
     * for that dimension lets it through, otherwise -1. Example: a rule with default include that
     * lists {A} rejects a preferred A (-1) but passes a preferred B; with default exclude the same
     * rule passes only A.
     */
    public int getPreferredDimValueIndexIfAny(final MddChartSpec.RdscChartSpec chart, final String dimId) {
        final RdDimNamespace ns = this.mddWidget.getMddDefinition().getDimState();
        final RdDim dim = ns.getDimIfAnyForId(dimId);
        
        if (dim == null) {
            // No dimension...
            return -1;
        }
        
        // A negative index means no preference, and it is checked before asking for a label so
        // that no negative index is looked up.
        final int unfilteredPrefValueIndex = ns.getPrefValueIfAnyForDim(dim);

        // Get the label of the preferred value, if any...
        final String unfilteredPrefValueLabel = unfilteredPrefValueIndex >= 0 ? dim.getValueLabelString(unfilteredPrefValueIndex) : null;
        
        if (unfilteredPrefValueLabel == null) {
            // No preferred value...
            return -1;
        }
        
        // Rules match on value labels, which is why the preferred index was turned into a label
        // first.
        final MddChartSpec.DimValueInclusionRule rule = MddChartModel.findDimValueRuleForDimIfAny(chart, dimId);
        
        if (rule == null) {
            // No rule -- assume default is to include all values...
            return unfilteredPrefValueIndex;
        }
        
        // Does the preferred value meet the condition?

        final boolean defaultIsInclude = rule.getDefaultIsToIncludeDimValue();
        final int numValuesInSet = rule.getNumDimValues();
        
        for (int i = 0; i < numValuesInSet; i++) {
            if (unfilteredPrefValueLabel.equals(rule.getDimValue(i))) {
                // Found preferred value in label set...
                
                if (defaultIsInclude) {
                    // Listed values are excluded.
                    return -1;
                } else {
                    // Listed values are the only ones included.
                    return unfilteredPrefValueIndex;
                }
            }
        }
        
        // Didn't find preferred value in label set...

        if (defaultIsInclude) {
            // Unlisted values are included...
            return unfilteredPrefValueIndex;
        } else {
            // Only listed values are included...
            return -1;
        }
    }
    
    /**
     * Sums the values of all tuples in the relation that match the given fixed dimension values.
     * No match gives label "-" and 0.0; one match keeps its raw string as label and its parsed
     * number, or 0.0 if parsing gives NaN; several matches give the formatted sum, or "?" and 0.0
     * as soon as one value fails to parse. Example: matches "3" and "4.5" give value 7.5, labelled
     * by UaNumberUtils.doubleToString(7.5).
     */
    public TupleSumValue computeTupleSumValue(final String relationId, final String[] dimIds, final int[] dimValueIndices) {
        // This check sits outside the try, so a length mismatch reaches the caller as an exception
        // instead of a "?" result.
        if (dimIds.length != dimValueIndices.length) {
            throw new IllegalArgumentException();
        }

        try {
            // Get relation (throws if not found)...
            final RdRel rel = getRelationDefOrThrow(relationId);

            // Resolve the dimension specs...
            final RdDimValueMap.ReadOnly fixedDimValueMap = computeFixedDimValueMap(rel, dimIds, dimValueIndices);

            // Iterate over all matching tuples...
            final MultidimDataSet joinRelData = this.mddWidget.getMds();
            final RdTupleSet.TupleIterator tupleIterator = joinRelData.iterator(rel, fixedDimValueMap);
            
            if (!tupleIterator.hasNext()) {
                // No matching values...
                return new TupleSumValue("-", 0.0);
            } else {
                final String tupleValueString;
                double tupleValue = 0.0;
                // One cursor object is fetched once and refilled by the iterator, so it is read
                // after each hasNext() rather than fetched again.
                final Tuple cursorTuple = tupleIterator.getCursorTuple();
                // hasNext() loads each match into the cursor, so the first match's value is read
                // before hasNext() is asked again below.
                final String firstValueString = cursorTuple.getValueString();
                
                // More than one tuple: sum them.
                tupleIterator.next();
                // A second match turns the result into a sum, and this is logged because the given
                // dimensions were expected to pin down a single tuple.
                if (tupleIterator.hasNext()) {
                    Log.warn("Attempt to get value from relation, but specified dimensions identified more than one tuple.");

                    boolean foundBadValue = false;
                    // The first pass adds the first match, read above; each later pass reads the
                    // match that hasNext() loaded into the cursor, then marks it used with next().
                    boolean firstIter = true;
                    
                    do {
                        final String valueString;
                        if (firstIter) {
                            firstIter = false;
                            valueString = firstValueString;
                        } else {
                            valueString = cursorTuple.getValueString();
                            tupleIterator.next();
                        }
                        
                        final double tupleValueParsed = this.numberParser.parseDouble(valueString);
                        
                        if (!Double.isNaN(tupleValueParsed)) {
                            tupleValue += tupleValueParsed;
                        } else {
                            // One unparseable value spoils the whole sum, so the loop stops at
                            // once.
                            foundBadValue = true;
                            break;
                        }
                    } while (tupleIterator.hasNext());
                    
                    // On a bad value the label becomes "?" and the partial sum is discarded, so no
                    // number is shown beside an unknown.
                    tupleValueString = foundBadValue ? "?" : UaNumberUtils.doubleToString(tupleValue);
                    
                    if (foundBadValue) {
                        tupleValue = 0.0;
                    }
                } else {
                    // Single tuple -- this is the preferred case.
                    // Consider parsing the value to a number...
                    tupleValueString = firstValueString;
                    
                    // The label stays the raw string even when it is not numeric; only the value
                    // falls back to 0.0.
                    final double tupleValueParsed = this.numberParser.parseDouble(tupleValueString);
                    
                    if (!Double.isNaN(tupleValueParsed)) {
                        tupleValue = tupleValueParsed;
                    }
                }
                
                return new TupleSumValue(tupleValueString, tupleValue);
            }
        } catch (Exception e) {
            // Any failure, such as an unknown relation, is logged and reported as "?" with value
            // 0.0.
            Log.warn("Unable to get sum of tuple values.", e);
            return new TupleSumValue("?", 0.0);
        }
    }
    
    /**
     * Returns the raw value strings of all tuples matching the fixed dimension values, in
     * iteration order, without parsing them. No match, or any failure during lookup or iteration,
     * yields an empty array.
     */
    public String[] getTupleValues(final String relationId, final String[] dimIds, final int[] dimValueIndices) {
        try {
            // Get relation (throws if not found)...
            final RdRel rel = getRelationDefOrThrow(relationId);

            // Resolve the dimension specs...
            final RdDimValueMap.ReadOnly fixedDimValueMap = computeFixedDimValueMap(rel, dimIds, dimValueIndices);

            // Collect all matching tuple values into a list...
            final MultidimDataSet joinRelData = this.mddWidget.getMds();
            final RdTupleSet.TupleIterator tupleIterator = joinRelData.iterator(rel, fixedDimValueMap);
            
            if (!tupleIterator.hasNext()) {
                // No matching values...
                return new String[] {};
            } else {
                final Tuple cursorTuple = tupleIterator.getCursorTuple();
                final WlArrayList valList = new WlArrayList(10);
                
                do {
                    try {
                        // A value that cannot be read becomes an empty string, so one bad tuple
                        // keeps its slot and does not end the list.
                        valList.add(cursorTuple.getValueString());
                    } catch (Exception e) {
                        valList.add("");
                    }
                    tupleIterator.next();

                } while (tupleIterator.hasNext());
                
                String[] tupleVals = new String[valList.getSize()];
                // The array is sized to the list and filled by toArray; its return type needs the
                // cast back to String[].
                return (String[])valList.toArray(tupleVals);
            }
        } catch (Exception e) {
            Log.warn("Unable to get tuple values.", e);
            return new String[] {};
        }
    }

    /**
     * Lists the values of one dimension that the data set allows while the other dimensions hold
     * the given values, then applies the chart's inclusion rule for that dimension. Any failure,
     * including missing data or an unknown relation, gives an empty set for the same dimension id
     * rather than an exception.
     */
    public SelectableDimValueSet computeSelectableDimValueSet(final String dimId, final MddChartSpec.RdscChartSpec chart, final String[] otherDimIds, final int[] otherDimValueIndices) {
        try {
            // Get original data...
            final MultidimDataSet joinRelData = this.mddWidget.getMds();
            
            // A missing data set is turned into an exception so the catch below produces the empty
            // result.
            if (joinRelData == null) {
                throw new Exception("Could not get join relation data from MDD widget controller.");
            }

            final RdRel rel = this.getRelationDefOrThrow(chart.getRelationId());
            final RdDimValueMap.ReadOnly fixedDimValueMap = this.computeFixedDimValueMap(rel, otherDimIds, otherDimValueIndices);
            
            final MddDefinition joinRelDef = joinRelData.getMddDef();
            
            final RdDimValueSetMap allowedDimValueSetMap = joinRelData.selectAllowedDimValues(rel, fixedDimValueMap).getAllowedDimValueSetMap();
            // The dimension is looked up in the joined dimension set of the data set's own
            // definition.
            final RdDim dim = joinRelDef.getJoinRelDimSet().getDimByIdIfAny(dimId);
            final RdDimValueSet allowedDimValueSet = allowedDimValueSetMap.getDimValueSet(dim);

            // Convert from RdDimValueSet to SelectableDimValueSet...
            final int numValues = allowedDimValueSet.getNumValues();
            // Indices and labels go into parallel arrays, position i describing the same value in
            // both.
            final int[] dimValueIndices = new int[numValues];
            final String[] dimValueLabels = new String[numValues];
            
            for (int i = 0; i < numValues; i++) {
                dimValueIndices[i] = allowedDimValueSet.getValueIndex(i);
                dimValueLabels[i] = allowedDimValueSet.getValueLabel(i);
            }
            
            // Selectable values before we consider the chart and its rules...
            final SelectableDimValueSet unfilteredDimValueSet =
                new SelectableDimValueSet(dimId, dimValueIndices, dimValueLabels);

            // Filter the list according to the associated chart and its rules...
            return unfilteredDimValueSet.filterForChart(chart);
        } catch (Exception e) {
            // On failure the result is simply empty...
            Log.warn("Unable to get selectable values for dimension (" + dimId + ").", e);
            return new SelectableDimValueSet(dimId, new int[0], new String[0]);
        }
    }
    
    public DimValueList computeDimValues(final String dimId, final MddChartSpec.RdscChartSpec chart, final String[] otherDimIds, final int[] otherDimValueIndices) {
        return this.computeSelectableDimValueSet(dimId, chart, otherDimIds, otherDimValueIndices);
    }
    
    public void setPreferredDimValueIndex(final String dimId, final int dimValueIndex) {
        final RdDimNamespace dimMap = this.mddWidget.getMddDefinition().getDimState();
        final RdDim dim = dimMap.getDimIfAnyForId(dimId);
        
        if (dim != null) {
            // Nothing happens for an unknown dimension id; otherwise the namespace records the
            // value as most preferred, with this model passed as the third argument.
            dimMap.setMostPrefDimValue(dim, dimValueIndex, this);
        }
    }
    
    //
    // Helpers...
    //

    RdRel getRelationDefOrThrow(String relationId) throws Exception {
        // A missing relation becomes a checked exception, which DefaultMddChartModel also relies
        // on when it validates charts.
        final RdRel relationDef = this.mddWidget.getMddDefinition().getRelByIdIfAny(relationId);
        
        if (relationDef == null) {
            throw new Exception("Could not find relation (" + relationId + ").");
        }
        
        return relationDef;
    }

    /**
     * Builds the read-only map of fixed values that selects tuples. Pairs with a negative index
     * are skipped as unset, unknown dimension ids are logged and skipped, and known dimensions the
     * relation lacks are dropped without a log. Example: ids {region, year} with indices {2, -1}
     * fix only region at value 2, and only if the relation has region.
     */
    private RdDimValueMap.ReadOnly computeFixedDimValueMap(final RdRel rel, final String[] dimIds, final int[] dimValueIndices) throws Exception {
        final RdDimList mddDimSet = this.mddWidget.getMddDefinition().getJoinRelDimSet();
        // The selection map spans the whole joined dimension set, though only the relation's own
        // dimensions are ever set in it.
        final RdDimValueSelMap mddDimValueSelMap = new RdDimValueSelMap(mddDimSet);
        final RdDimList relDimSet = rel.getRelDimList();
        
        for (int i = 0; i < dimIds.length; i++) {
            final int dimValueIndexIfAny = dimValueIndices[i];
            
            if (dimValueIndexIfAny >= 0) {
                final RdDim dim = mddDimSet.getDimByIdIfAny(dimIds[i]);
                
                if (dim == null) {
                    // Cannot resolve dimension.
                    Log.warn("Unable to resolve dimension (" + dimIds[i] + ").");
                } else if (relDimSet.getContainsDim(dim)) {
                    // Add the valid dimension value to the set...
                    mddDimValueSelMap.setDimValue(dim, dimValueIndexIfAny);
                }
            }
        }
        

        return mddDimValueSelMap.createReadOnlyDimValueMap();
    }
}
