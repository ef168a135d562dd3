package com.raltelin.up.ua.common.app.kpi;

import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.J2meComparator;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Enumeration;

public final class
		UaKpiValueAggregationUtils
{
	/* Duplicate resolution strategies. */
	
	public static final int DUP__KEEP_FIRST_FOUND = 0;

	public static final int DUP__KEEP_HIGHEST_SEVERITY = 1;
	
	
	/**
	 * Computes KPIs for every interaction and returns one value per distinct label. The output
	 * order follows the map enumeration, not the input order.
	 */
	public static UaKpiValue[] aggregateValuesForIxns(UaKpiComputation kpiComputation,
			UaIxn[] ixns, int dupResolutionStrategy)
	{
		/*
		 * Process all interactions, and add each user KPI to a hash map (by label).
		 */
		
		J2meHashMap kpiNameToValueListMap = new J2meHashMap();
		
		for ( int ixnIndex = 0; ixnIndex < ixns.length; ixnIndex++ )
		{
			UaKpiValue[] ixnKpiValues = kpiComputation.computeKpiValues(
					ixns[ixnIndex] );
			// A null result adds nothing for that interaction.
			if ( ixnKpiValues == null )
				continue;
			
			for ( int kpiIndex = 0; kpiIndex < ixnKpiValues.length; kpiIndex++ )
			{
				UaKpiValue kpiValue = ixnKpiValues[kpiIndex];
				String kpiLabel = kpiValue.getLabel();

				// Values are grouped by label alone, so different specs that share a label are
				// merged.
				if ( !kpiNameToValueListMap.containsKey(kpiLabel) )
					kpiNameToValueListMap.put( kpiLabel, new WlArrayList(1) );

				WlArrayList kpiValueList = (WlArrayList) 
					kpiNameToValueListMap.get(kpiLabel);
				
				kpiValueList.add(kpiValue);
			}
		}
		
		/*
		 * Need to resolve dups and create the final array.
		 */
	
		UaKpiValue[] kpiValues = new UaKpiValue[kpiNameToValueListMap.size()];
		// The array is sized from the map, and each label's list fills exactly one slot.
		Enumeration valuesEnumeration = kpiNameToValueListMap.getValuesEnumeration();
		for( int i = 0; valuesEnumeration.hasMoreElements(); i++ )
		{
			WlArrayList kpiValuesList = (WlArrayList) valuesEnumeration.nextElement();
			kpiValues[i] = resolveDuplicates(kpiValuesList, dupResolutionStrategy);
		}		
		
		return kpiValues;
	}
	

	/**
	 * Picks the single value to keep from a non-empty list of values for the same KPI,
	 * according to one of the DUP__ strategies.
	 */
	public static UaKpiValue resolveDuplicates(WlArrayList kpiValuesList,
			int dupResolutionStrategy)
	{
		int numValuesInList = kpiValuesList.getSize();
		// Lists built during aggregation always hold at least one value.
		if ( numValuesInList <= 0 )
			throw new IllegalArgumentException();

		UaKpiValue valueToKeep;
		
		// The earliest value added wins here, which is the one from the lowest-index interaction.
		// A single value is returned even when the strategy is unknown.
		if ( numValuesInList == 1 || dupResolutionStrategy == DUP__KEEP_FIRST_FOUND )
		{
			valueToKeep = (UaKpiValue) kpiValuesList.get(0);
		}else if ( dupResolutionStrategy == DUP__KEEP_HIGHEST_SEVERITY )
		{
			valueToKeep = (UaKpiValue) kpiValuesList.get(0);
			int highestSeverity = valueToKeep.getValueSeverity();
			for ( int valIndex = 1; valIndex < numValuesInList; valIndex++ )
			{
				UaKpiValue currVal = (UaKpiValue) kpiValuesList.get(valIndex);
				int valueSeverity = currVal.getValueSeverity();
				// Strict comparison keeps the earlier value on ties. Severities 3, 5, 5 keep the
				// value at index 1.
				if ( valueSeverity > highestSeverity )
				{
					highestSeverity = valueSeverity;
					valueToKeep = currVal;
				}
			}
		}else
			throw new IllegalArgumentException(
					"Invalid duplicate resolution strategy specified.");
		
		return valueToKeep;
	}	
	
	/**
	 * Run a sort on the kpis based on an computed priority, combining kpi importance and 
	 * severity.
	 * @param kpiValues the values to be sorted.
	 */
	public static void sortKpis(UaKpiValue[] kpiValues)
	{
		// Sorted ascending by priority, so the highest-priority KPI ends up last.
		J2meArrayUtils.sort(kpiValues, new KpiComparator());
	}

	private static final class KpiComparator implements J2meComparator
	{
		private KpiComparator()
		{
			super();
		}

		public int compare(Object firstObject, Object secondObject)
		{
			UaKpiValue firstKpi = (UaKpiValue) firstObject;
			UaKpiValue secondKpi = (UaKpiValue) secondObject;
			
			// TODO: Experiment with different ways of
			// sorting.

			int firstKpiImportance = firstKpi.getKpiImportance()
					* firstKpi.getValueSeverity();
			int secondKpiImportance = secondKpi.getKpiImportance()
					* secondKpi.getValueSeverity();

			// Priority is importance times severity, so severity 0 always gives priority 0. For
			// example, importance 6 with severity 7 is 42 and sorts after importance 10 with
			// severity 2, which is 20.
			return firstKpiImportance < secondKpiImportance ? -1 : firstKpiImportance > secondKpiImportance ? 1 : 0;
		}
	}
}
