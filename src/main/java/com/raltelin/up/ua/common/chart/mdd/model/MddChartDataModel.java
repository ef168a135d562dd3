/*
 * Defines the queries a chart uses to read dimension labels, preferred values and tuple values,
 * plus the value types those queries return. DimValueList holds parallel arrays of value indices
 * and labels for one dimension; SelectableDimValueSet adds filtering by a chart's inclusion rule,
 * producing a new set; TupleSumValue pairs a display label with a number.
 */
package com.raltelin.up.ua.common.chart.mdd.model;

import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.util.ObjectUtil;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.J2meHashSet;

public interface MddChartDataModel {
    public String getDimLabel(MddChartSpec.FvmToRdscMapSpec mapSpecIfAny, String dimId);
    public int getDimValueIndex(String dimId, String label);
    public String getDimValueLabel(String dimId, int valueIndex);
    public int getPreferredDimValueIndexIfAny(MddChartSpec.RdscChartSpec chart, String dimId);
    public void setPreferredDimValueIndex(String dimId, int dimValueIndex);
    public TupleSumValue computeTupleSumValue(String relationId, String[] dimIds, int[] dimValueIndices);
    public String[] getTupleValues(String relationId, String[] dimIds, int[] dimValueIndices);
    public SelectableDimValueSet computeSelectableDimValueSet(String dimId, MddChartSpec.RdscChartSpec chart, String[] otherDimIds, int[] otherDimValueIndices);
    public DimValueList computeDimValues(String dimId, MddChartSpec.RdscChartSpec chart, String[] otherDimIds, int[] otherDimValueIndices);
    
    //
    // Helper classes...
    //
    
    public class DimValueList {
        private final String dimId;
        /**
         * Kept as passed in, not copied; index i of both arrays describes the same value.
         */
        private final int[] dimValueIndices;
        private final String[] dimValueLabels;
        
        public DimValueList(final String dimId, final int[] dimValueIndices, final String[] dimValueLabels) {
            super();
            
            // Both arrays are required and must have equal length, which keeps every getter index
            // valid for both.
            if (
                    dimId == null ||
                    dimValueIndices == null || dimValueLabels == null || dimValueIndices.length != dimValueLabels.length) {
                throw new IllegalArgumentException();
            }
            
            this.dimId = dimId;
            this.dimValueIndices = dimValueIndices;
            this.dimValueLabels = dimValueLabels;
        }
        
        public String getDimId() { return dimId; }
        public int getNumDimValues() { return this.dimValueIndices.length; }
        public int getDimValueIndex(final int i) { return this.dimValueIndices[i]; }
        public String getDimValueLabel(final int i) { return this.dimValueLabels[i]; }

        /**
         * Anything that is not a DimValueList, null included, compares unequal; otherwise the id
         * and both arrays must all match.
         */
        public boolean equals(final Object other) {
            if (other instanceof DimValueList) {
                final DimValueList otherList = (DimValueList)other;
                return
                    ObjectUtil.refEquals(this.dimId, otherList.dimId) &&
                    J2meArrayUtils.equals(this.dimValueIndices, otherList.dimValueIndices) &&
                    J2meArrayUtils.equals(this.dimValueLabels, otherList.dimValueLabels);
            } else {
                return false;
            }
        }
    }

    public final class SelectableDimValueSet extends DimValueList {
        public SelectableDimValueSet(final String dimId, final int[] dimValueIndices, final String[] dimValueLabels) {
            super(dimId, dimValueIndices, dimValueLabels);
        }
        
        /**
         * Keeps the values whose labels pass the chart's rule for this dimension, in their
         * original order; with no rule the same instance is returned. Example: labels [A, B, C]
         * and a rule listing {B} with default include give membership [no, yes, no], inverted to
         * [yes, no, yes], keeping A and C; with default exclude only B remains.
         */
        public SelectableDimValueSet filterForChart(final MddChartSpec.RdscChartSpec chart) {
            // Determine if the associated value is included in the original or not...
            final MddChartSpec.DimValueInclusionRule matchingRuleIfAny = MddChartModel.findDimValueRuleForDimIfAny(chart, getDimId());
            
            if (matchingRuleIfAny == null) {
                // No matching rule -- use original...
                return this;
            }
            
            final boolean defaultIsInclude = matchingRuleIfAny.getDefaultIsToIncludeDimValue();
            
            // A set of the rule's labels makes each membership test a lookup instead of a scan of
            // the rule.
            final J2meHashSet excludedOrIncludedValueSet = new J2meHashSet();
            final int numValuesInSet = matchingRuleIfAny.getNumDimValues();
            
            for (int i = 0; i < numValuesInSet; i++) {
                excludedOrIncludedValueSet.add(matchingRuleIfAny.getDimValue(i));
            }
            
            // The first pass marks and counts the kept values so the result arrays can be sized
            // exactly; the second pass copies them.
            final boolean[] includeValues = new boolean[getNumDimValues()];
            int includedValueCount = 0;
            
            for (int i = 0; i < includeValues.length; i++) {
                boolean inSet = excludedOrIncludedValueSet.contains(this.getDimValueLabel(i));
                
                if (defaultIsInclude) {
                    // Under default include the listed labels are the excluded ones, so membership
                    // is inverted.
                    inSet = !inSet;
                }
                
                includeValues[i] = inSet;
                
                if (includeValues[i]) {
                    includedValueCount++;
                }
            }
            
            final int[] newDimValueIndices = new int[includedValueCount];
            final String[] newDimValueLabels = new String[includedValueCount];
            
            // The counter is reset to serve as the write position in the new arrays.
            includedValueCount = 0;
            
            for (int i = 0; i < includeValues.length; i++) {
                if (includeValues[i]) {
                    newDimValueIndices[includedValueCount] = this.getDimValueIndex(i);
                    newDimValueLabels[includedValueCount] = this.getDimValueLabel(i);
                    includedValueCount++;
                }
            }
            
            return new SelectableDimValueSet(this.getDimId(), newDimValueIndices, newDimValueLabels);
        }
    }
    
    public final class TupleSumValue {
        private final String label;
        private final double value;
        
        public TupleSumValue(final String label, final double value) {
            super();
            
            // A null label is rejected; the value has no check, and the data model pairs 0.0 with
            // its "-" and "?" labels.
            if (label == null) {
                throw new IllegalArgumentException();
            }
            
            this.label = label;
            this.value = value;
        }
        
        public String getLabel() { return label; }
        public double getValue() { return value; }
    }
}
