/*
 * Draws a column cell's formatted text with the normal or emphasized table font, in the cell's own
 * color or else the table font color, aligned right, left or centered within a clipped cell.
 * Column statistics come from a ColStatsComputation built in the constructor, which measures cells
 * back through getPreferredWidth and getPreferredHeight. That one stats object is returned for
 * every width hint. Font providers for expanded rows read the table attributes only when they are
 * called.
 */
package com.raltelin.up.ua.common.widget.table.cellrenderer;

import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.up.ua.common.widget.table.ColStatsComputation;
import com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface;
import com.raltelin.up.ua.common.widget.table.UaTableModel;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uam.data.UaFormattedValue;

public class TextTableCellRenderer implements TableCellRenderer,
		ColStatsComputation.SizeProvider {
	/**
	 * A temp util for use during painting.
	 */
	private final UaFormattedValue formattedValue = new UaFormattedValue();

	/**
	 * Source of each row's formatted value; both painting and measuring read through it into the
	 * shared formattedValue buffer.
	 */
	private TextDataSource column;
	private UaThemeAttrs.ForTable tableAttrs;
	private final UaContentAlignment alignment;
	private ColStatsComputation colStats;

	public TextTableCellRenderer(final UaContentAlignment alignment,
			final TextDataSource column,
			final UaThemeAttrs.ForTable tableAttrs, final UaTheme uaTheme) {
		this.column = column;
		this.tableAttrs = tableAttrs;
		this.alignment = alignment;
		Platform pf = Platform.getInstance();
		final Device device = pf.getDevice();
		final int contentWidth = device.getMaxContentWidth();
		final int contentHeight = device.getMaxContentHeight();
		// This renderer is the size provider, so the stats use the same font choice per cell as
		// paint.
		this.colStats = new ColStatsComputation(tableAttrs, this, column,
				uaTheme.getImageNameSet().getTableHeaderSortArrowSize(), pf
						.getEventThreadManager().getTimer(), Math.max(
						contentWidth, contentHeight));
	}

	public static int getRowInnerMargin(final UaThemeAttrs.ForTable theme) {
		return theme.getColumnPadding();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getPreferredWidth(final int row) {
		// Measures with the font the cell paints in, and adds no padding.
		column.getCellFormattedValue(formattedValue, row);
		// Emphasized cells are measured with the emphasis font, matching what paint draws.
		final UaThemeAttrs.ForFont fontAttrs = formattedValue.getIsEmphasized() ? tableAttrs
				.getEmphValueFontAttrs() : tableAttrs.getNormValueFontAttrs();
		return fontAttrs.getFont().getTextWidth(
				formattedValue.getValue());
	}

	/**
	 * {@inheritDoc}
	 */
	public int getPreferredHeight(final int row) {
		// Height always uses the normal value font, even for emphasized rows.
		return tableAttrs.getNormValueFontAttrs().getFont().getHeight();
	}

	public void paint(final UaGraphicsContext context, final int xo,
			final int yo, final int width, final int height, final int row) {
		final UaFormattedValue value = this.formattedValue;

		this.column.getCellFormattedValue(value, row);

		final String text = value.getValue();

		// An empty label paints nothing at all, not even the clip.
		if (text.length() > 0) {
			final UaThemeAttrs.ForFont normTableFontAttrs = this.tableAttrs
					.getNormValueFontAttrs();
			final UaThemeAttrs.ForFont emphValueFontAttrs = this.tableAttrs
					.getEmphValueFontAttrs();
			int rgb = value.getRgbColorOrZero();
			final boolean cellIsEmphasized = value.getIsEmphasized();

			final UaThemeAttrs.ForFont fontAttrs = !cellIsEmphasized ? normTableFontAttrs
					: emphValueFontAttrs;

			// The font is read back from the context further on, so measuring uses what this call
			// prepared.
			UaTheme.prepDrawableForText(context, fontAttrs);

			if (rgb == 0) {
				// no cell color: fall back to the table font color
				rgb = this.tableAttrs.getFontAttrs().getColor();
			}

			// Forces the color opaque because the cell and theme colors hold RGB only.
			final int preferredColor = 0xff000000 | rgb;

			context.setColor(preferredColor);

			final UaLlUiPlatform platform = context.getLowLevelUiPlatform();
			final UaLlUiPlatform.Font font = context.getFont();
			final int paintY = yo + (height - font.getHeight()) / 2;

			// The clip keeps text wider than the cell inside it; it is popped once drawing is
			// done.
			context.pushClip(xo, yo, width, height);

			if (this.alignment == UaContentAlignment.MIDDLE_RIGHT) {
				context.drawText(text, xo + width, paintY, platform
						.getTextAnchorTopRight());
			} else {
				if (alignment == UaContentAlignment.MIDDLE_LEFT) {
					context.drawText(text, xo, paintY, platform
							.getTextAnchorTopLeft());
				} else {
					// Any alignment other than the two middle ones is centered, e.g. width 100 and
					// text width 40 give paintX = xo + 30; text wider than the cell starts left of
					// xo and the clip trims both sides.
					int strWidth = font.getTextWidth(text);
					int paintX = xo + (width - strWidth) / 2;
					context.drawText(text, paintX, paintY, platform
							.getTextAnchorTopLeft());
				}
			}

			context.popClip();
		}
	}

	/**
	 * Ignores the width hint and returns the shared stats, unlike the bar renderer, which adds a
	 * bar allowance.
	 */
	public ColStatsComputationInterface getColStats(final int generalColWidthHint) {
		return this.colStats;
	}

	private UaThemeAttrs.ForTable getTableAttrs() {
		return tableAttrs;
	}

	/**
	 * Each provider fetches its font attributes through the outer renderer at call time, so it
	 * reflects the renderer's current tableAttrs field.
	 */
	private final class ExpandedRowColumnHeaderFontAttrsProvider implements
			UaThemeAttrs.ForFont.Provider {
		final TextTableCellRenderer renderer = TextTableCellRenderer.this;

		public UaThemeAttrs.ForFont getAttrs() {
			return this.renderer.getTableAttrs()
					.getExpandedRowColumnHeaderFontAttrs();
		}
	}

	private final class ExpandedRowDataFontAttrsProvider implements
			UaThemeAttrs.ForFont.Provider {
		final TextTableCellRenderer renderer = TextTableCellRenderer.this;

		public UaThemeAttrs.ForFont getAttrs() {
			return this.renderer.getTableAttrs().getExpandedRowValueFontAttrs();
		}
	}

	private final class ExpandedRowHeaderFontAttrsProvider implements
			UaThemeAttrs.ForFont.Provider {
		final TextTableCellRenderer renderer = TextTableCellRenderer.this;

		public UaThemeAttrs.ForFont getAttrs() {
			return this.renderer.getTableAttrs()
					.getExpandedRowHeaderFontAttrs();
		}
	}


	public interface TextDataSource extends UaTableModel.ColDataSource {
		public String filterValue(String value);
	}

}
