/*
 * Maps one interaction to the KPI values to display.
 */
package com.raltelin.up.ua.common.app.kpi;

import com.raltelin.up.ua.common.interaction.UaIxn;

public interface
		UaKpiComputation
{
	/**
	 * May return null.
	 */
	public UaKpiValue[] computeKpiValues(UaIxn ix);
}
