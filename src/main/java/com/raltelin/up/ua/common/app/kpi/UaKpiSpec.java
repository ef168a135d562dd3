/*
 * Immutable KPI definition: a label, an importance weight, and field paths for the KPI's value
 * and, optionally, its severity. UaKpiComputationImpl reads both fields from an interaction's
 * field values.
 */
package com.raltelin.up.ua.common.app.kpi;

public final class
		UaKpiSpec
{
	private final String	label;
	private final int		importance;
	private final int		kpiFieldFieldPath;
	private final int		severityFieldPathIfAny;

	public UaKpiSpec(String label, int importance, int kpiFieldFieldPath,
			int severityFieldPathIfAny)
	{
		if ( label == null )
			throw new IllegalArgumentException();
		// The severity path is not checked; an invalid one makes UaKpiComputationImpl use severity
		// 0.
		if ( kpiFieldFieldPath < 0 )
			throw new IllegalArgumentException();

		this.label = label;
		this.importance = importance;
		this.kpiFieldFieldPath = kpiFieldFieldPath;
		this.severityFieldPathIfAny = severityFieldPathIfAny;
	}

	public String getLabel()
	{
		return label;
	}

	public int getImportance()
	{
		return importance;
	}

	public int getKpiFieldFieldPath()
	{
		return kpiFieldFieldPath;
	}

	public int getSeverityFieldPathIfAny()
	{
		return severityFieldPathIfAny;
	}
}
