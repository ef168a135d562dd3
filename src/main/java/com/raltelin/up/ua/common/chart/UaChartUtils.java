package com.raltelin.up.ua.common.chart;

import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.text.DefaultNumberParser;

/**
 * Static utils.
 */
public final class UaChartUtils
{
	/**
	 * New ids take the form prefix plus a non-negative integer, e.g. "chart3".
	 */
	private static final String CHART_ID_PREFIX = "chart";

	private static final DefaultNumberParser numberParser
		= new DefaultNumberParser();

	/**
	 * Returns first chart id (e.g. "chartN" in ascending order with
	 * 0 &le; N) that isn't already used in existingChartIds.
	 * <p>
	 * e.g.
	 * when an empty array is passed
	 *	=> chart0 is returned<br>
	 * when chart0, chart1 are passed
	 *	=> chart2 is returned<br>
	 * when chart0, chart2 are passed
	 *	=> chart1 is returned<br>
	 * when chart0, chart1, chart2 are passed
	 *	=> chart3 is returned<br>
	 * etc.
	 */
	public static String computeNewChartId(
		final String[] existingChartIds)
	{
		int chartIdSuffix = 0;
		// An empty array skips the set and returns "chart0". A null array throws
		// NullPointerException here.
		if (existingChartIds.length > 0)
		{
			final J2meHashSet usedChartIdSet = new J2meHashSet();
			for (int i = 0; i < existingChartIds.length; ++i)
			{
				usedChartIdSet.add(existingChartIds[i]);
			}
			// Ends after at most length + 1 checks, since each suffix tried is a distinct id. E.g.
			// {"chart0","chart2"} yields chart1. Ids not of the form "chartN" never block a
			// suffix.
			while (usedChartIdSet.contains(
				new StringBuffer(CHART_ID_PREFIX).append(chartIdSuffix)
					.toString()))
			{
				++chartIdSuffix;
			}
		}
		// else chartIdSuffix = 0

		return new StringBuffer(CHART_ID_PREFIX).append(chartIdSuffix)
			.toString();
	}

	/**
	 * Parses valueStr as a double, using strict parsing if strict is set.
	 */
	public static double getAsNumericalValue(final String valueStr,
		boolean strict)
	{
		// strict selects parseDoubleStrict, otherwise parseDouble, both on the shared parser.
		return (strict) 
			? numberParser.parseDoubleStrict(valueStr)
			: numberParser.parseDouble(valueStr);
	}
}
