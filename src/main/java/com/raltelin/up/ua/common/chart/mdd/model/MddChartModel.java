package com.raltelin.up.ua.common.chart.mdd.model;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.chart.UaChartModel;

/**
 * Base chart model for multidimensional data. The label, preferred-value and selectable-value
 * methods below each call getDataModel() and forward the query to the model it returns.
 */
public abstract class MddChartModel extends UaChartModel {

	protected MddChartModel(final ControlsFromApplication controlsForChartMdl, final UaChartSet chartSet) {
		super(controlsForChartMdl, chartSet);
	}
	
	/**
	 * Finds the DimValueInclusionRule for the specified RdscChartSpec and Dim project id.  If
	 * the RdscChartSpec has no rule for the specified Dim id, then null is returned.
	 * <p>
	 * @param c the chart whose rules are searched, may be null.
	 * @param dimId the project id of the dimension for which a rule is needed.
	 * @return DimValueInclusionRule for the Dim represented by dimId if any, else null.
	 */
	public static final MddChartSpec.DimValueInclusionRule
	findDimValueRuleForDimIfAny(final MddChartSpec.RdscChartSpec c, final String dimId) {
		
		// If either argument is null there is nothing to search, so no rule is found.
		if (null == c || null == dimId) {
			
			return null;
		}
		
		MddChartSpec.DimValueInclusionRule r;
		
		final int numDimRules = c.getNumDimValueInclusionRules();
		
		// The first rule whose dim id matches is returned, so any later rule for the same dim is
		// never seen.
		for (int i = 0; i < numDimRules; i++) {
			
			r = c.getDimValueInclusionRule(i);
			
			if (dimId.equals(r.getDimId())) {
				
				return r;
			}
		}
		
		return null;
	}
	
	public abstract MddChartDataModel getDataModel();
	
	public abstract boolean computeCanResolveReferencesByChart(final MddChartSpec.RdscChartSpec chart);
	
	public String getDimLabel(final MddChartSpec.FvmToRdscMapSpec mapSpecIfAny, final String dimId) {
		
		return this.getDataModel().getDimLabel(mapSpecIfAny, dimId);
	}
	
	public int getPreferredDimValueIndexIfAny(final MddChartSpec.RdscChartSpec chart, final String dimId) {
		
		return this.getDataModel().getPreferredDimValueIndexIfAny(chart, dimId);
	}
	
	public void setPreferredDimValueIndex(final String dimId, final int dimValIdx) {
		
		this.getDataModel().setPreferredDimValueIndex(dimId, dimValIdx);
	}
	
	public MddChartDataModel.SelectableDimValueSet
	computeSelectableDimValueSet(final String dimId,
			                     final MddChartSpec.RdscChartSpec chart,
			                     final String[] otherDimIds,
			                     final int[] dimValueIndices) {
		
		return this.getDataModel().computeSelectableDimValueSet(dimId, chart, otherDimIds, dimValueIndices);
	}
}
