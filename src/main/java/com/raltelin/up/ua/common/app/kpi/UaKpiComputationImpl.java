package com.raltelin.up.ua.common.app.kpi;

import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.FieldValueMap;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.UaNumberUtils;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.uam.data.ModifiedValue;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Builds KPI values from the interaction's field map, using the KPI specs of its root frame.
 */
public final class
		UaKpiComputationImpl
	implements UaKpiComputation
{
	/**
	 * Shared empty result. A zero-length array cannot be changed by callers.
	 */
	private static final UaKpiValue[] NO_VALUES = new UaKpiValue[0];
	
	/**
	 * Reused for every KPI, so calls on one instance must not overlap.
	 */
	private final UaFormattedValue	scratchValue = new UaFormattedValue();

	public UaKpiValue[] computeKpiValues(UaIxn ixn)
	{
		if ( ixn == null )
			throw new IllegalArgumentException();

		/*
		 *  Only compute for (non-proto) interactions.		
		 */
		
		if ( !(ixn instanceof Interaction) )
			return NO_VALUES;
		Interaction ix = (Interaction) ixn;
		
		/*
		 * Get KPI definition info and other support info.
		 */
		
		UaKpiSpec[] kpiDescs;
		// Any failure reading the specs gives no KPIs rather than an error for the caller.
		try{
			kpiDescs = getKpiDescFor(ix);
		}catch(Exception ex)
		{
			Log.debug("Abandoning KPI computation.", ex);
			return NO_VALUES;
		}
			
		
		if ( kpiDescs == null )
			return NO_VALUES;
		WlArrayList kpiValueList = new WlArrayList(kpiDescs.length);

		IxData ixData = ix.getIxData();
		if ( ixData == null )
			return NO_VALUES;
		FieldValueMap fieldValueMap = ixData.getFieldValueMap();
		if ( fieldValueMap == null )
			return NO_VALUES;
		
		// Every KPI produced by this call carries this same data timestamp.
		long ixDataTime = ixData.getTimestamp();

		/*
		 * Process each KPI described by the single form used for the interaction.
		 */
		
		for ( int i = 0; i < kpiDescs.length; i++ )
		{
			UaKpiSpec kpiSpec = kpiDescs[i];
			
			Object kpiValue = fieldValueMap.lookupWithNoParams(
					kpiSpec.getKpiFieldFieldPath() );
			
			/*
			 * If this KPI has a value in the interaction, add a descriptor.			 			
			 */
			
			if ( kpiValue != null )
			{
				if ( kpiValue instanceof ModifiedValue )
				{
					ModifiedValue kpiModifiedValue = (ModifiedValue)  kpiValue;
					scratchValue.setValueAndFormat(kpiModifiedValue);

				}else
				{
					String kpiValueStr = kpiValue.toString();
					scratchValue.setValueAndFormat(kpiValueStr);
				}
				
				//TODO: deal with severity by icon?
				
				int severityFieldPathIfAny = kpiSpec.getSeverityFieldPathIfAny();
				int severity;
				// An invalid severity path gives severity 0. The severity field is read as text,
				// and a missing or unparsable value also gives 0.
				if ( !FieldValueKey.getIsValidFieldPath(severityFieldPathIfAny) )
					severity = 0;
				else
				{
					Object severityObj = fieldValueMap
						.lookupWithNoParams( severityFieldPathIfAny );
					String severityStr = severityObj == null ? null : severityObj.toString();
					severity = UaNumberUtils.parseIntNoThrow(severityStr, 0);
				}
				
				// Alpha is forced opaque. An RGB value of zero then falls through to the severity
				// color, so severity 5 gives 0xFFC00000.
				kpiValueList.add(new UaKpiValue(
						kpiSpec, scratchValue.getValue(), scratchValue.getRgbColorOrZero() | 0xFF000000, null, 
						severity, ixDataTime));
			}
		}
	
		// KPIs without a value are skipped, so the result may be shorter than kpiDescs.
		return (UaKpiValue[]) kpiValueList.toArray( new UaKpiValue[kpiValueList.getSize()]);
	}
	
	private UaKpiSpec[] getKpiDescFor(Interaction ixn)
	{
		FrameWidgetAdapter rootFrameAdapter = ixn.getRootFrameAdapterIfAny();
		return rootFrameAdapter == null ? null : rootFrameAdapter.getKpiSpecsIfAny();
	}
}
