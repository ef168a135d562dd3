package com.raltelin.mdd;

import com.raltelin.up.ua.common.mdd.DimensionValueSelectionUiModel;
import com.raltelin.up.ua.common.mdd.MddDefinition;
import com.raltelin.up.ua.common.mdd.MultidimDataSet;
import com.raltelin.up.ua.common.rd.RdJoinRelData;
import com.raltelin.up.ua.common.rd.RdTableConfigSpec;
import com.raltelin.up.ua.common.rd.RdTableContent;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSet;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSetMap;
import com.raltelin.up.ua.common.rd.dim.RdFixedDimValueMapComputation;

/**
*  This is a holder for the MDS and related state.
*/ 
public final class MddState
{
	// Registered model listener.
	private final DimensionValueSelectionUiModel.ModelListener dimValuesSelectionUiModelListener;
	// This is called when the table content may have changed.
	private final TableContentChangedListener tableContentChangedListener;
	
	private final MddDefinition mddDef;
	private MultidimDataSet data;
	private RdTableContent tableContent;
	
	/**
	 * All four arguments are required; any null throws IllegalArgumentException. The data set
	 * starts empty, built from the definition, so getFixedDimValueSetMap works before populateData
	 * is called.
	 */
	public MddState(MddDefinition mddDef, RdTableContent initTableContent,
			DimensionValueSelectionUiModel.ModelListener dimValuesSelectionUiModelListener,
			MddState.TableContentChangedListener tableContentChangedListener)
	{
		if ( (mddDef==null) || (initTableContent==null) ||
			(dimValuesSelectionUiModelListener==null) || (tableContentChangedListener==null) )
		{
			throw new IllegalArgumentException();
		}
 		this.mddDef = mddDef;
		this.dimValuesSelectionUiModelListener = dimValuesSelectionUiModelListener;
		this.tableContentChangedListener = tableContentChangedListener;
		data = MultidimDataSet.createEmpty(mddDef);
		tableContent = initTableContent;
	}
	
	public MultidimDataSet getMds() { return data; }
	public RdTableContent getTableContent() { return tableContent; }
	
	/**
	*  This gets the minimum map of allowed values, in terms of fixed dimensions.
	*/
	public RdDimValueSetMap getFixedDimValueSetMap()
	{
		RdTableConfigSpec configSpec = tableContent.getTableConfig().getSpec();
		
		// This gets the minimum map of allowed values, in terms of fixed dimensions.
		// This allows us to determine possible default values, etc.
		RdFixedDimValueMapComputation valueAndSetMap = data.selectAllowedDimValues(
			configSpec.getJoinRelList(), configSpec.getFixedDimValueSelMap().createReadOnlyDimValueMap() );
		RdDimValueSetMap valueSetMapForAllDims = valueAndSetMap.getAllowedDimValueSetMap();
		return valueSetMapForAllDims.projectOntoDimSet( configSpec.getFixedDimList() );
	}

	/**
	 * The parameter shadows the field. The field is replaced before setNewTableContent fires, so
	 * listeners see the new data set. Defaults are then computed from the new content.
	 */
	public void populateData(MultidimDataSet data)
	{
		RdJoinRelData newJoinRelData = data.createJoinRelData();
		
		// Keeps the current table config with revised fixed values, paired with join data built
		// from the new data set.
		RdTableContent newTableContent = RdTableContent.create( tableContent.getTableConfig().reviseFixedDimValues(), newJoinRelData );
		this.data = data;
		
		// This will fire change events to the listeners if the table config or data changed.
		setNewTableContent(newTableContent, -1);
		
		// Now, update the most preferred dimension values if needed.
		RdDimValueSelMap defaultFixedDimValueSelMap = getDefaultFixedDimValueSelMap(0);
		RdDimNamespace dimMap = mddDef.getDimState();
		RdDimList domainDimList = defaultFixedDimValueSelMap.getDomainDimList();
		RdDimValueSelMap.ReadOnly currentFixedDimValueSelMap = newTableContent.getTableConfig().getFixedDimValueSelMap();
		int numDims = domainDimList.getNumDims();
		// Only dimensions whose current selection differs from the default are pushed to
		// setMostPrefDimValue, with this object as the source.
		for(int i=0; i<numDims; i++)
		{
			RdDim dim = domainDimList.getDim(i);
			int defaultDdimValueSel = defaultFixedDimValueSelMap.getDimValueSel(dim);
			if ( currentFixedDimValueSelMap.getDimValueSel(dim) != defaultDdimValueSel )
			{
				dimMap.setMostPrefDimValue(dim, defaultDdimValueSel, this);
			}
		}
	}

	/**
	*  This should be called if new table content is loaded.
	*/
	public void setNewTableContent(RdTableContent newTableContent, int comboIndexIfAny)
	{
		// The config is compared by content, but the join data only by reference. A new join data
		// object therefore counts as a change even if it holds the same rows.
		boolean tableConfigIsUnchanged = tableContent.getTableConfig().getIsSameAs(newTableContent.getTableConfig());
		boolean tableDataMayHaveChanged = (tableContent.getJoinRelData() != newTableContent.getJoinRelData());
		
		// When neither differs, the content is not replaced and no listener is called.
		if ( (! tableConfigIsUnchanged) || tableDataMayHaveChanged )
		{
			tableContent = newTableContent;
			
			// The content is already replaced and the change listener runs before the UI model
			// listener.
			tableContentChangedListener.tableContentChanged();
			
			// With the same config only the allowed fixed values can have moved. Otherwise the UI
			// model gets tableConfigChanged with the given index.
			if (tableConfigIsUnchanged)
			{
				dimValuesSelectionUiModelListener.fixedDimAllowedValuesChanged();
			}
			else
			{
				dimValuesSelectionUiModelListener.tableConfigChanged(comboIndexIfAny);
			}
		}
	}

	/**
	*  Builds the default fixed dimension value selections from the allowed values.
	*/
	private RdDimValueSelMap getDefaultFixedDimValueSelMap(int defaultIndex)
	{
		RdDimValueSetMap fixedDimValueSetMap = getFixedDimValueSetMap();
		RdDimList dimList = fixedDimValueSetMap.getDimList();

		RdDimValueSelMap defaultFixedDimValueSelMap = new RdDimValueSelMap(dimList);
		defaultFixedDimValueSelMap.setAllDimValueSelsToNoValue();
		
		int numDims = dimList.getNumDims();
		for(int i=0; i<numDims; i++)
		{
			RdDim dim = dimList.getDim(i);
			
			RdDimValueSet dimValueSet = fixedDimValueSetMap.getDimValueSet(dim);
			
			if ( dimValueSet.getNumValues() > 0 )
			{
				// Some values are available, so set the preferred/default value.
				int prefValueIfAny = dim.getPrefValueIfAny();
				if (prefValueIfAny<0) {
					// defaultIndex must be a valid index into the set, which is non-empty here, so
					// 0 always is.
					prefValueIfAny = dimValueSet.getValueIndex(defaultIndex);  // If no preferred value, use the one at defaultIndex.
				}
				defaultFixedDimValueSelMap.setDimValue(dim, prefValueIfAny);
			}
		}
		
		return defaultFixedDimValueSelMap;
	}
	
	public interface TableContentChangedListener
	{
		public void tableContentChanged();
	}
}
