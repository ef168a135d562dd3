package com.raltelin.up.ua.common.app.kpi;

import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

public final class
		TestUaKpiComputation
	implements UaKpiComputation
{
	private static final int		MAX_KPIS	= 5;

	/**
	 * Seeded from the clock, so the sequence differs between runs; it is static, so every instance
	 * advances the same sequence.
	 */
	private static int				randomSeed	= (int) System
														.currentTimeMillis();

	private final UaKpiValue[]		kpiValues;

	public TestUaKpiComputation(UaTheme uaTheme)
	{
		if ( uaTheme == null )
			throw new IllegalArgumentException();

		// All specs use field path 0 for both value and severity, and none carries a timestamp.
		this.kpiValues = new UaKpiValue[] {
				new UaKpiValue(new UaKpiSpec("Revenue", 10,
						/*indicator path*/0, 0), "+37%", 0xFF009000,
						"green-circle", 2, 0),
				new UaKpiValue(new UaKpiSpec("Units Sold", 7,
						/*indicator path*/0, 0), "-12%", 0xFFC00000,
						"red-circle", 6, 0),
				new UaKpiValue(
						new UaKpiSpec("Profit", 8, /*indicator path*/0, 0),
						"+62%", 0xFF009000, "green-circle", 2, 0),
				new UaKpiValue(new UaKpiSpec("Plant Efficiency", 5,
						/*indicator path*/0, 0), "+26%", 0xFF009000,
						"green-circle", 2, 0),
				new UaKpiValue(
						new UaKpiSpec("Rework", 6, /*indicator path*/0, 0),
						"-5%", 0xFFEEBB00, "yellow-circle", 5, 0),
				new UaKpiValue(new UaKpiSpec("Cycle Time", 5,
						/*indicator path*/0, 0), "+7%", 0xFF323232, null, 2,
						0),
				new UaKpiValue(
						new UaKpiSpec("Training", 5, /*indicator path*/0, 0),
						"-19%", 0xFFC00000, "red-circle", 2, 0),
				new UaKpiValue(new UaKpiSpec("Inventory Turns", 5,
						/*indicator path*/0, 0), "0%", 0xFF323232, null, 3,
						0),
				new UaKpiValue(new UaKpiSpec("Cost Per Unit", 6,
						/*indicator path*/0, 0), "+14%", 0xFFC00000,
						"red-circle", 3, 0),
				new UaKpiValue(new UaKpiSpec("Productivity", 6,
						/*indicator path*/0, 0), "-32%", 0xFFC00000,
						"red-circle", 7, 0),
				new UaKpiValue(new UaKpiSpec("Overtime", 4, /*indicator path*/0,
						0), "+5%", 0xFFEEBB00, "yellow-circle", 4, 0),
				new UaKpiValue(new UaKpiSpec("Turnover", 3, /*indicator path*/
						0, 0), "0%", 0xFF323232, null, 3, 0),
				new UaKpiValue(new UaKpiSpec("Work Hours", 5, /*indicator path*/
						0, 0), "+15%", 0xFF009000, "green-circle", 3, 0),};
	}

	public UaKpiValue[] computeKpiValues(UaIxn ix)
	{
		// Yields 0 to 5, so an empty array is possible.
		int numKpis = getRandomInt(6);
		UaKpiValue[] kpiValsForIx = new UaKpiValue[numKpis];
		for ( int i = 0; i < kpiValsForIx.length; i++ )
			kpiValsForIx[i] = kpiValues[getRandomInt(kpiValues.length)];

		return kpiValsForIx;
	}

	private static int getRandomInt(int max)
	{
		// Linear congruential step; a negative result is flipped, so the remainder stays in range
		// 0 to max-1, e.g. seed 1 becomes 32722 and 32722 % 6 gives 4.
		randomSeed = ((randomSeed * 32719) + 3) % 32749;
		if ( randomSeed < 0 )
			randomSeed *= -1;
		return randomSeed % max;
	}
}
