/*
 * Supplies the line chart's default palette. Every getter returns a constant packed as 0xAARRGGBB.
 * getLineColors tiles the shared dimension palette from ChartViewUtils out to any requested
 * length. Several colors use a high byte below 0xFF, so they are partly transparent over what is
 * drawn beneath them.
 */
package com.raltelin.up.ua.common.chart.line.ui;

import com.raltelin.up.ua.common.chart.ChartViewUtils;

public final class DefaultLineChartColors implements LineChartView.Colors  {

	@Override
	public int[] getLineColors(int length) {

		// The shared palette is only read, through arraycopy. Callers receive outColors, a new
		// array sized to the request.
		int[] lineColors = ChartViewUtils.COLOR__DIM_VALUES;
		int[] outColors = new int[length];

		// Repeat the base palette until the requested length is filled
		int numRepeats = length / lineColors.length + 1;

		// Worked example with a 4-color palette and a length of 10: numRepeats is 3, and the
		// copies fill positions 0-3, 4-7, then min(4, 2) = 2 entries at 8-9. When the length is an
		// exact multiple of the palette size, the last pass copies zero entries at the array's
		// end. A length of 0 likewise copies nothing.
		for (int i = 0; i < numRepeats; ++i) {
			int currentPos = i * lineColors.length;
			int remainingColorSpots = length - currentPos;
			// Math.min keeps the final copy inside outColors, so the tail takes only the first
			// palette entries.
			System.arraycopy(lineColors, 0, outColors, currentPos, Math.min(lineColors.length, remainingColorSpots));
		}
		return outColors;
	}

	@Override
	public int getBackgroundColor() {
		return 0xFFFDFDFD;
	}

	@Override
	public int getKeyBorderColor() {
		return 0xFF7A8B93;
	}

	@Override
	public int getKeyBackgroundColor() {
		return 0xBBDDEAF2;
	}

	@Override
	public int getKeyLabelTextColor() {
		return 0xFF000000;
	}

	@Override
	public int getYLineColor() {
		return 0xFFBAC8DD;
	}

	@Override
	public int getHairlineColor() {
		return 0xFF000000;
	}

	@Override
	public int getHairlineAreaBorderColor() {
		return 0xFF7A8B93;
	}

	@Override
	public int getHairlineAreaBackgroundColor() {
		return 0xCCDDEAF2;
	}

	@Override
	public int getZeroLineColor() {
		return 0xFF444444;
	}

	@Override
	public int getDetailAreaBorderColor() {
		return 0xFF444444;
	}

	@Override
	public int getOverviewBorderColor() {
		return 0xFF444444;
	}

	@Override
	public int getOverviewBackgroundColor() {
		return 0x22888888;
	}

	@Override
	public int getDetailInOverviewBorderColor() {
		return 0xFF385066;
	}

	@Override
	public int getDetailInOverviewBackgroundColor() {
		return 0x44466B80;
	}

	@Override
	public int getDarkTextColor() {
		return 0xFF000000;
	}

	@Override
	public int getLightTextColor() {
		return 0xFF444444;
	}

	@Override
	public int getErrorTextColor() {
		return 0xFF880000;
	}

	@Override
	public int getHairlineTextColor() {
		return 0xFF000000;
	}

	@Override
	public int getDetailAreaTopBackgroundColor() {
		return 0xFFF8FFFF;
	}

	@Override
	public int getDetailAreaBottomBackgroundColor() {
		return 0xFFDCD84F;
	}

	@Override
	public int getTrapezoidBottomColor() {
		// The two trapezoid colors are both black with low alpha. The bottom (0x39) is more opaque
		// than the top (0x0F).
		return 0x39000000;
	}

	@Override
	public int getTrapezoidTopColor() {
		return 0x0F000000;
	}

}
