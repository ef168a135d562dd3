/*
 * Paints an image supplied per row by the data source, aligned in the cell by the column
 * alignment. When a row has no image, it either delegates to a text renderer or paints nothing,
 * depending on the constructor flag. The preferred width and height it reports as a SizeProvider
 * feed the ColStatsComputation built in getColStats, and images taller than maxHeight are measured
 * as if scaled down to that height.
 */
package com.raltelin.up.ua.common.widget.table.cellrenderer;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.up.ua.common.widget.table.ColStatsComputation;
import com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

public class ImageTableCellRenderer implements TableCellRenderer, ColStatsComputation.SizeProvider {

	private final UaThemeAttrs.ForTable tableAttrs;
	private final ImageDataSource dataSource;
	private final UaTheme uaTheme;
	private final UaContentAlignment colAlignment;
	private int maxHeight;
	private final TableCellRenderer fallbackRendererIfAny;

	public ImageTableCellRenderer (final UaContentAlignment colAlignment, final ImageDataSource dataSource,
			final UaThemeAttrs.ForTable tableAttrs, final UaTheme uaTheme, int maxHeight, boolean fallBackOnText) {
		this.tableAttrs = tableAttrs;
		this.dataSource = dataSource;
		this.uaTheme = uaTheme;
		this.colAlignment = colAlignment;
		this.maxHeight = maxHeight;
		// The fallback shares the data source, which as an ImageDataSource is also a
		// TextDataSource.
		fallbackRendererIfAny = (fallBackOnText ? new TextTableCellRenderer(colAlignment, dataSource, tableAttrs, uaTheme) : null);
	}

	public ColStatsComputationInterface getColStats(int viewWidth) {
        return new ColStatsComputation (tableAttrs, this, dataSource, uaTheme.getImageNameSet().getTableHeaderSortArrowSize(),
            Platform.getInstance().getEventThreadManager().getTimer(), viewWidth);
    }

	public void paint(UaGraphicsContext graphics, int x, int y, int width,
			int height, int row) {
		final UaLlUiPlatform.Image image = this.dataSource.getImageIfAny(row);
		if (image == null) {
			if (this.fallbackRendererIfAny != null) {
				this.fallbackRendererIfAny.paint(graphics, x, y, width, height, row);
			}
		} else {
			int imageY = UaContentAlignment.getHeightOffset(colAlignment.getVertical(), height, image.getHeight());
			int imageX = UaContentAlignment.getWidthOffset(colAlignment.getHorizontal(), width, image.getWidth());
			// A negative offset means the image is larger than the cell; clamping pins it to the
			// top or left edge.
			if (imageY < 0) {
				imageY = 0;
			}
			if (imageX < 0) {
				imageX = 0;
			}
			UaTheme.drawImage(graphics, image, imageX, imageY, width, height);
		}
	}

	public int getPreferredWidth(int row) {
		final UaLlUiPlatform.Image image = this.dataSource.getImageIfAny(row);
		int i;
		if (image == null) {
			i = 0;
		} else {
			final int height = image.getHeight();
			if (height > maxHeight) {
				// Scales the width to keep the aspect ratio, multiplying before dividing so
				// integer division loses less: a 100x200 image with maxHeight 50 gives 50*100/200
				// = 25.
				i = maxHeight * image.getWidth()/height;
			} else {
				i = image.getWidth();
			}
		}
		return i;
	}

	public int getPreferredHeight(int row) {
		final UaLlUiPlatform.Image image = this.dataSource.getImageIfAny(row);
		int height;
		if (image == null) {
			height = 0;
		} else {
			height = image.getHeight();
			// The height is capped at maxHeight, matching the scaled width above; a row without an
			// image measures 0 by 0.
			if (height > maxHeight) {
				height = maxHeight;
			}
		}
		return height;
	}

    public static interface ImageDataSource extends TextTableCellRenderer.TextDataSource {

    	public UaLlUiPlatform.Image getImageIfAny (int row);

    }

}
