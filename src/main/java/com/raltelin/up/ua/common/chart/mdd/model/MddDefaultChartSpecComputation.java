package com.raltelin.up.ua.common.chart.mdd.model;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.mdd.MddDefinition;
import com.raltelin.up.ua.common.mdd.MultidimDataSet;
import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.mdd.Tuple;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.rd.RdTableConfig;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.ua.common.rd.dim.RdTupleSet;
import com.raltelin.util.collection.IntEnumeration;
import com.raltelin.util.collection.IntHashtable;
import com.raltelin.util.collection.WlIntArrayList;
import com.raltelin.util.j2me.collections.WlArrayList;
import com.raltelin.util.text.DefaultNumberParser;
import com.raltelin.util.text.NumberParser;

/**
 * Computes a default UaChartSet of bar charts for a DefaultMddChartDataModel.
 *
 */
final class MddDefaultChartSpecComputation {
	
	private final MddDefinition joinRelationDef;
	
	private final MultidimDataSet joinRelData;
	
	private UaChartSet computedChartSet = null;
	
	private final MddChartDataModel chartDataModel;

	/**
	 * All of the work happens here. The chart set stays null if any of these is missing: the data,
	 * a grouping row dim, a primary column dim, a relation holding both, or a group of numeric
	 * columns.
	 */
	public MddDefaultChartSpecComputation(final DefaultMddChartDataModel chartDataModel) {
		
		if (null == chartDataModel) {
			
			throw new IllegalArgumentException();
		}
		
		this.chartDataModel = chartDataModel;
		
		this.joinRelationDef = chartDataModel.getMddDefinition();
		
		this.joinRelData = chartDataModel.getMds();
		
		if (null == joinRelData) {
			
			// Without data no chart set can be computed.
			return;
		}
		
		final RdTableConfig jRelTc = chartDataModel.getTableConfig();
		
		/**
		 * The most fine-grained row dimension (other than time of day) groups the bars.
		 */
		final RdDim groupByDimension = jRelTc.getRowDimSet().getMostFineGrainedDimOtherThanTodIfAny();
		
		if (null == groupByDimension) {
			
			return;
		}
		
		/**
		 * The primary column dimension supplies the bars.
		 */
		final RdDim barDimension = jRelTc.getPrimaryColDimIfAny();
		
		if (null == barDimension) {
			
			return;
		}
		
		final RdRel chartRelation = this.getRelationForDimsInIfAny(barDimension, groupByDimension);
		
		if (null == chartRelation) {
			
			return;
		}
		
		final RdDim[] fixedDims = this.computeChartFixedDims(chartRelation, jRelTc);
		
		final String[] computedFixedDimIds = RdDim.getIds(fixedDims);
		
		final NumericColumnsComputation numericColsComputation =
			new NumericColumnsComputation(chartRelation, barDimension, fixedDims);
		
		/**
		 * Get groups of more than one column to be compared with each other on the same chart 
		 * (columns with numeric values of a similar order of magnitude).
		 */
		final int[][] dimValSetsForNumericCols = numericColsComputation.getDimValGroupsForNumericCols(4);
		
		// Each group holds 2 to 4 column values of the same scale. If there are no groups, no
		// chart set is built.
		final int numNumericColValGroups = dimValSetsForNumericCols.length;
		
		if (0 == numNumericColValGroups) {
			
			return;
		}
		
		/*
		 * Create one chart for each group of columns containing numbers of a similar order of
		 * magnitude.
		 */
		
		final WlArrayList chartSpecList = new WlArrayList(numNumericColValGroups);
		
		int[] dimValGroup;
		String[] dimValLabels;
		MddChartSpec.DimValueInclusionRule[] dimValInclRules;
		MddChartSpec.BarChart barChartSpec;
		
		for (int i = 0; i < numNumericColValGroups; i++) {
			
			dimValGroup = dimValSetsForNumericCols[i];
			
			dimValLabels = barDimension.getLabelsFor(dimValGroup, false);
			
			/**
			 * Dimension value inclusion rule for the bar dimension values of the current group.
			 */
			dimValInclRules = new MddChartSpec.DimValueInclusionRule[] {
					
				new MddChartSpec.DimValueInclusionRule(barDimension.getId(), false, dimValLabels)
			};
			
			// Ids are "chart" plus the group index, so they can have gaps: if group 1 has no bar
			// data, the ids are "chart0" and "chart2". A lone group is named after the relation;
			// with several groups, each chart is named after its labels.
			barChartSpec = new MddChartSpec.BarChart(
					this.createChartId(i),
					numNumericColValGroups > 1 ? this.computeChartName(dimValLabels) : chartRelation.getName(),
					chartRelation.getId(),
					computedFixedDimIds,
					null,
					dimValInclRules,
					barDimension.getId(),
					groupByDimension.getId(),
					null,
					false);
			
			/**
			 * If the BarChart is going to have any data points, then include it as an
			 * option
			 */
			if (MddBarChartScreenModel.getHasBarData(barChartSpec, null, chartDataModel)) {
				
				chartSpecList.add(new UaChartSpec(barChartSpec, null));
			}
		}
		
		// If no chart has bar data, the set is still built with an empty chart array. A null set
		// therefore comes only from the earlier returns.
		final UaChartSpec[] uaChartList = (UaChartSpec[]) chartSpecList.toArray(new UaChartSpec[chartSpecList.getSize()]);
		
		this.computedChartSet = new UaChartSet(null, uaChartList, false);
	}
	
	/**
	 * Creates a name for a chart that represents a list of the strings provided
	 * in 'dimValLabels'.
	 */
	private String computeChartName(final String[] dimValLabels) {
		
		// Labels are joined as "A", "A & B" or "A, B, & C". An empty array gives "Data Chart".
		final int numItems = dimValLabels.length;
		
		if (0 == numItems) {
			
			return "Data Chart";
		}
		
		else if (1 == numItems) {
			
			return dimValLabels[0];
		}
		
		else if (2 == numItems) {
			
			return new StringBuffer(String.valueOf(dimValLabels[0])).append(" & ").append(dimValLabels[1]).toString();
		}
		
		final StringBuffer csvList = new StringBuffer();
		
		for (int i = 0; i < numItems - 1; i++) {
			
			csvList.append(dimValLabels[i]).append(", ");
		}
		
		csvList.append("& ").append(dimValLabels[numItems - 1]);
		
		return csvList.toString();
	}
	
	/**
	 * Returns the UaChartSet that this instance computed, or null if a
	 * UaChartSet could not be built from the information provided to the constructor.
	 */
	public UaChartSet createChartSetIfPossible() {
		
		return this.computedChartSet;
	}
	
	/**
	 * The chart fixed dims are the table's fixed dims and all row dims except the
	 * most fine grained one, as far as the chart relation has them.
	 */
	private RdDim[] computeChartFixedDims(final RdRel chartRelation, final RdTableConfig jRelTc) {
		
		// Fixed dims come first, then row dims. A dim is kept only if the chart relation has it.
		final WlArrayList dimList = new WlArrayList(5);
		
		final RdDimList fixedDimSet = jRelTc.getFixedDimSet();
		
		int numDims = fixedDimSet.getNumDims();
		
		RdDim d;
		
		for (int i = 0; i < numDims; i++) {
			
			d = fixedDimSet.getDim(i);
			
			if (chartRelation.hasDimension(d)) {
				
				dimList.add(d);
			}
		}
		
		/**
		 * Add the row dimensions, ignoring the most fine grained row dimension as it
		 * groups the bars of each chart.
		 */
		
		final RdDimList rowDimSet = jRelTc.getRowDimSet();
		
		numDims = rowDimSet.getNumDims();
		
		for (int i = 0; i < numDims - 1; i++) { // again, ignore the most fine grained row dim
			
			d = rowDimSet.getDim(i);
			
			if (chartRelation.hasDimension(d)) {
				
				dimList.add(d);
			}
		}
		
		return (RdDim[]) dimList.toArray(new RdDim[dimList.getSize()]);
	}

	private String createChartId(final int suffix) {
		
		return new StringBuffer("chart").append(suffix).toString();
	}
	
	/**
	 * Returns any application definition relation that has both d1 and d2 as Dims, else
	 * null if no such relation exists.  If multiple relations contain the specified dims,
	 * the one with the highest 'degree' (i.e. dimension count) is returned.
	 */
	private RdRel getRelationForDimsInIfAny(final RdDim d1, final RdDim d2) {
		
		RdRel rel = null;
		RdRel bestRel = null;
		
		final int numRels = this.joinRelationDef.getRelSet().getNumRels();
		
		for (int i = 0; i < numRels; i++) {
			
			rel = this.joinRelationDef.getRel(i);
			
			if (rel.hasDimension(d1) && rel.hasDimension(d2)) {
				
				// The strict comparison means that on a tie in dimension count the earlier
				// relation is kept.
				if (null == bestRel || rel.getNumDims() > bestRel.getNumDims()) {
					
					bestRel = rel;
				}
			}
		}
		
		return bestRel;
	}
	
	/**
	 * Helper class used by the parent class to determine which values of the
	 * column dimension hold numeric data of a similar order of magnitude, so
	 * that they may be charted together.
	 *
	 */
	private final class NumericColumnsComputation {
		
		final MddDefaultChartSpecComputation owner = MddDefaultChartSpecComputation.this;
		
		private final NumberParser numberParser = new DefaultNumberParser();
		
		private final ColumnStats[] columnStats;
		
		/**
		 * Samples the values of each column dimension value in the relation, so that
		 * getDimValGroupsForNumericCols(int) can group the columns whose values are
		 * numeric and of the same order of magnitude.
		 */
		public NumericColumnsComputation(final RdRel chartRelation,
				                         final RdDim colDim,
				                         final RdDim[] fixedDims) {
			
			if (null == chartRelation || null == colDim) {
				
				throw new IllegalArgumentException();
			}
			
			final int numColDimValues = colDim.getNumValues();
			
			/**
			 * Only the first 10 values of each column are sampled to determine the
			 * column's order of magnitude.
			 */
			this.columnStats = new ColumnStats[numColDimValues];
			
			// There is one ColumnStats per column dim value, stored at the index equal to that
			// value.
			for (int i = 0; i < this.columnStats.length; i++) {
				
				this.columnStats[i] = new ColumnStats(i);
			}
			
			final RdDimValueSelMap columnDimValueSelMap = new RdDimValueSelMap(RdDimList.fromDim(colDim));
			
			for (int dimValue = 0; dimValue < numColDimValues; dimValue++) {
				
				// The same selection map is reused, set to one column value per pass, so each
				// iterator walks only that column's tuples.
				columnDimValueSelMap.setDimValue(colDim, dimValue);
				
				final RdTupleSet.TupleIterator iterator =
					owner.joinRelData.iterator(chartRelation, columnDimValueSelMap.createReadOnlyDimValueMap());
				
				final ColumnStats statsForCurCol = this.columnStats[dimValue];
				
				final Tuple cursorTuple = iterator.getCursorTuple();
				
				int numTuplesSampled = 0;
				// The cursor tuple is fetched once and read after each next(). At most 10 tuples
				// are sampled per column value.
				while (iterator.hasNext() && numTuplesSampled < 10) {

					iterator.next();
					
					statsForCurCol.addValue(cursorTuple.getValueString());
					numTuplesSampled++;
				}
			}
		}
		
		/**
		 * Returns a two dimensional int array.  Each element in the array is itself
		 * a one-dimensional int array of a group of column dimension values whose
		 * sampled values are numeric and of the same scale, so that bar charts
		 * comprising those column dimension values can be computed and displayed.
		 * <p> 
		 * The dimension value groups returned will not be larger than maxGroupSize,
		 * and each contains more than one value.
		 */
		public int[][] getDimValGroupsForNumericCols(final int maxGroupSize) {
			
			final IntHashtable valueScaleToDimValList =
				Platform.getInstance().getCollections().createIntHashtable();
			
			int colValScale;
			
			WlIntArrayList valsOfSameScale;
			
			ColumnStats statsForCol;
			
			int i;
			
			for (i = 0; i < columnStats.length; i++) {
				
				statsForCol = columnStats[i];
				
				// A column value that has no samples or a non-numeric sample is skipped. Numeric
				// columns after it are still grouped.
				if (!statsForCol.getHasSampledValues() || !statsForCol.getIsNumeric()) {
					
					continue;
				}
				
				colValScale = statsForCol.getValueScale();
				
				/**
				 * All the values sampled in this column are numeric.
				 */
				
				valsOfSameScale = (WlIntArrayList) valueScaleToDimValList.get(colValScale);
				
				if (null == valsOfSameScale) {
					
					valsOfSameScale = new WlIntArrayList(maxGroupSize);
					
					valueScaleToDimValList.put(colValScale, valsOfSameScale);
				}
				
				// Once a scale's list holds maxGroupSize values, further columns of that scale are
				// dropped; they do not start a new group.
				if (valsOfSameScale.getSize() < maxGroupSize) {
					
					valsOfSameScale.add(statsForCol.getDimValue());
				}
			}
			
			/**
			 * Now create the array containing all groups of column dim value sets with
			 * more than one grouped member (a chart of just 1 entity is not useful).
			 */
			final WlArrayList dimValGroupList = new WlArrayList(3);
			
			IntEnumeration enume = valueScaleToDimValList.keys();
			
			while (enume.hasMoreElements()) {
				
				final int scaleKey = enume.nextElement();
				
				final WlIntArrayList dimValueList = (WlIntArrayList) valueScaleToDimValList.get(scaleKey);
				
				if (null != dimValueList) {
					
					// Groups with a single member are dropped. Groups come out in the order the
					// hashtable enumerates its keys, not sorted by scale.
					if (dimValueList.getSize() > 1) {
						
						dimValGroupList.add(dimValueList);
					}
				}
			}
			
			/**
			 * Copy the dimension value sets to the return array.
			 */
			final int[][] dimValLists = new int[dimValGroupList.getSize()][];
			
			WlIntArrayList dimVals;
			
			for (i = 0; i < dimValLists.length; i++) {
				
				dimVals = (WlIntArrayList) dimValGroupList.get(i);
				
				dimValLists[i] = dimVals.toArray();
			}
			
			return dimValLists;
		}
		
		/**
		 * Helper class used by NumericColumnsComputation, which gathers stats for a column
		 * as it samples tuple values within it, after which it can tell whether the
		 * column is numeric and of what scale.
		 *
		 */
		private final class ColumnStats {
			
			final NumericColumnsComputation numericColumns =
				NumericColumnsComputation.this;
			
			private int numValsSampled;
			
			private boolean hasFoundNonNumericValue = false;
			
			private double sumValuesSoFar;
			
			private final int dimValue;
			
			public ColumnStats(final int dimValue) {
				
				if (dimValue < 0) {
					
					throw new IllegalArgumentException();
				}
				
				this.dimValue = dimValue;
			}
			
			public int getDimValue() {
				
				return this.dimValue;
			}
			
			public void addValue(final String value) {
				
				final String s = value.trim();
				
				// Blank values still count as sampled. They pull the average toward zero but do
				// not make the column non-numeric.
				this.numValsSampled++;
				
				/**
				 * TODO: allow for number format strings to be considered, if present.
				 */
				if (null != s && !"".equals(s)) {
					
					final double d = numericColumns.numberParser.parseDouble(s);
					
					// A single NaN result marks the whole column as non-numeric.
					if (!Double.isNaN(d)) {
						
						this.sumValuesSoFar += d;
					}
					
					else {
						
						this.hasFoundNonNumericValue = true;
					}
				}
			}
			
			public int getValueScale() {
				
				// Callers must check getHasSampledValues() and getIsNumeric() first, as
				// getDimValGroupsForNumericCols does.
				if (0 == this.numValsSampled || this.hasFoundNonNumericValue) {
					
					throw new IllegalStateException();
				}
				
				// The scale is the number of times the absolute average can be divided by ten and
				// floored while staying above zero. For example, 2500 gives 250, 25, 2, so the
				// scale is 3; any average below 10 gives 0.
				final double absAverage = Math.abs(this.sumValuesSoFar / this.numValsSampled);
				
				// LogBase10.
				
				double modulo = absAverage;
				
				int power = 0;
				
				while (true) {
					
					modulo = Math.floor(modulo / 10);
					
					if (modulo > 0) {
						
						power++;
					}
					
					else {
						
						return power;
					}
				}
			}
			
			public boolean getIsNumeric() {

				return !this.hasFoundNonNumericValue;
			}
			
			public boolean getHasSampledValues() {
				
				return this.numValsSampled > 0;
			}
		}
	}
}
