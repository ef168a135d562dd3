/*
 * Immutable pairing of a UaKpiSpec with a displayed value, colour, optional icon, severity and
 * data timestamp. The constructor picks a severity-based colour whenever the given colour's RGB
 * part is zero.
 */
package com.raltelin.up.ua.common.app.kpi;

/**
 * A KPI Value combines the KPI definition (label, importance) with a value for the KPI.
 */
public final class
		UaKpiValue
{
	private final UaKpiSpec	kpiSpec;
	
	private final String	value;
	private final int		color;
	private final String	iconNameIfAny;
	private final int severity;
	private final long timestamp;

	public UaKpiValue(UaKpiSpec kpiSpec, String value, int valueColor,
			String iconNameIfAny, int valueSeverity, long timestamp)
	{
		if ( kpiSpec == null || value == null )
			throw new IllegalArgumentException();

		this.kpiSpec = kpiSpec;
		this.value = value;
		// Only the low 24 bits are tested, so 0xFF000000 counts as no colour; with severity 3 it
		// becomes 0xFFEEBB00.
		this.color = (valueColor & 0x00FFFFFF) == 0 ? computeColorForSeverity(valueSeverity)
				: valueColor;
		this.iconNameIfAny = iconNameIfAny;
		this.severity = valueSeverity;
		this.timestamp = timestamp;
	}
	
	public static int computeColorForSeverity(int valueSeverity)
	{
		int color;
		// Only severities 1, 3 and 5 have colours; any other value, including 0, 2 or 4, gives
		// opaque black.
		switch(valueSeverity)
		{
		case 1:
			color = 0xFF009000; // green
			break;
		case 3:
			color = 0xFFEEBB00; // yellow
			break;
		case 5:
			color = 0xFFC00000; // red
			break;
		default:
			color = 0xFF000000; // black
			break;
		}
		return color;
	}
	
	public UaKpiSpec
	getKpiSpec()
	{
		return kpiSpec;
	}
	
	/*
	 * Ugly, up from kpi spec.
	 */
	
	public String getLabel()
	{
		return kpiSpec.getLabel();
	}

	public String getValue()
	{
		return value;
	}

	public int getColor()
	{
		return color;
	}

	public String getIconNameIfAny()
	{
		return iconNameIfAny;
	}
	
	public int getKpiImportance()
	{
		return kpiSpec.getImportance();
	}
	
	public int getValueSeverity()
	{
		return this.severity;
	}
	
	long getTimestamp()
	{
		return timestamp;
	}
}
