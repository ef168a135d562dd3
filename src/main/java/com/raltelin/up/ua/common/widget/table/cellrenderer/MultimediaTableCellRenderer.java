/*
 * Renders a cell as styled text that may carry one trailing image. The filtered cell value is
 * split at its first "|||": the part before it is the text, and the part after it is loaded as an
 * image placed at the end of that text when it is an image URL, or else appended back to the text
 * after a space. updateWidgetsInfo does the parsing and builds the font and image providers. paint
 * and both preferred-size methods each call it afresh, then hand the text and providers to a
 * shared UaMultiLineText for layout, drawing or measurement.
 */
package com.raltelin.up.ua.common.widget.table.cellrenderer;

import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.llui.AbstractUaMediaInfoUtils;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.up.ua.common.widget.table.ColStatsComputation;
import com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface;
import com.raltelin.up.ua.common.widget.theme.UaMultiLineText;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Supports texts, possibly with an image (at the end of the text).
 * <p/>
 * The text has to be of the following form: [alphanumeric text]|||[image url].
 */
public final class MultimediaTableCellRenderer implements TableCellRenderer, ColStatsComputation.SizeProvider {

    private final UaThemeAttrs.ForTable tableAttrs;
    private final TextTableCellRenderer.TextDataSource dataSource;
    private final UaTheme uaTheme;
    private final UaMultiLineText multilineText;
    private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();
	private final UaContentAlignment colAlignment;
	/**
	 * Built once in the constructor for the larger device content dimension, so getColStats
	 * returns the same instance whatever viewWidth it is given.
	 */
	private final ColStatsComputation colStats;

    public MultimediaTableCellRenderer (final UaContentAlignment colAlignment, final TextTableCellRenderer.TextDataSource dataSource,
    		final UaThemeAttrs.ForTable tableAttrs, final UaTheme uaTheme) {
        if (dataSource == null || tableAttrs == null || uaTheme == null) {
            throw new IllegalArgumentException();
        }
        this.tableAttrs = tableAttrs;
        this.dataSource = dataSource;
        this.uaTheme = uaTheme;
        // The default font for the multi-line text is the theme's normal value font; each call's
        // font provider overrides it from offset 0.
        this.multilineText = new UaMultiLineText(new UaThemeAttrs.ForFont.Provider() {
        	public UaThemeAttrs.ForFont getAttrs () {
        		return tableAttrs.getNormValueFontAttrs();
        	}
        });
        this.colAlignment = colAlignment;
        final Platform platform = Platform.getInstance();
		final Device device = platform.getDevice();
        final int deviceWidth = device.getMaxContentWidth();
		final int deviceHeight = device.getMaxContentHeight();
		// Passing this as the SizeProvider lets the column statistics measure rows through
		// getPreferredWidth and getPreferredHeight below.
		this.colStats = new ColStatsComputation (tableAttrs, this, this.dataSource, this.uaTheme.getImageNameSet().getTableHeaderSortArrowSize(),
				platform.getEventThreadManager().getTimer(),
				Math.max(deviceWidth, deviceHeight));
    }

    public ColStatsComputationInterface getColStats(int viewWidth) {
        return this.colStats;
    }

    public void paint(UaGraphicsContext graphics, int x, int y, int width, int height, int row) {
    	// Both lists are sized for one entry: updateWidgetsInfo adds exactly one font provider and
    	// at most one image provider.
    	final WlArrayList imageProviders = new WlArrayList(1);
        final WlArrayList fontProviders = new WlArrayList(1);
        final String tValue = updateWidgetsInfo(row, fontProviders, imageProviders);
        final UaMultiLineText.ImageProvider[] iProviders = new UaMultiLineText.ImageProvider[imageProviders.getSize()];
        imageProviders.toArray(iProviders);
        final UaMultiLineText.FontProvider[] fProviders = new UaMultiLineText.FontProvider[fontProviders.getSize()];
        fontProviders.toArray(fProviders);
        // Lays the text out at the cell width, then paints from the origin of the graphics context
        // rather than at x,y, aligned by the column alignment.
        this.multilineText.updateLineLayout(width, 0, tValue, 1, false, fProviders, iProviders);
        this.multilineText.paint(graphics, 0, 0, this.colAlignment.getHorizontal(), this.colAlignment.getVertical());
    }

    public int getPreferredWidth(int row) {
    	final WlArrayList imageProviders = new WlArrayList(1);
        final WlArrayList fontProviders = new WlArrayList(1);
        final String tValue = updateWidgetsInfo(row, fontProviders, imageProviders);
        final UaMultiLineText.ImageProvider[] iProviders = new UaMultiLineText.ImageProvider[imageProviders.getSize()];
        imageProviders.toArray(iProviders);
        final UaMultiLineText.FontProvider[] fProviders = new UaMultiLineText.FontProvider[fontProviders.getSize()];
        fontProviders.toArray(fProviders);
        // Integer.MAX_VALUE is passed where paint passes the cell width, so this measurement is
        // not bounded by any cell.
        return this.multilineText.getRequiredWidthForNumLines(Integer.MAX_VALUE, 0, tValue, 1, false, fProviders, iProviders);
    }

    public int getPreferredHeight(int row) {
    	final WlArrayList imageProviders = new WlArrayList(1);
        final WlArrayList fontProviders = new WlArrayList(1);
        final String tValue = updateWidgetsInfo(row, fontProviders, imageProviders);
        final UaMultiLineText.ImageProvider[] iProviders = new UaMultiLineText.ImageProvider[imageProviders.getSize()];
        imageProviders.toArray(iProviders);
        final UaMultiLineText.FontProvider[] fProviders = new UaMultiLineText.FontProvider[fontProviders.getSize()];
        fontProviders.toArray(fProviders);
        return this.multilineText.getPreferredHeight(Integer.MAX_VALUE, 0, tValue, 1, false, fProviders, iProviders);
    }

    private String updateWidgetsInfo(int row,
    		WlArrayList fontProviders, WlArrayList imageProviders) {
    	this.dataSource.getCellFormattedValue(this.tmpFormattedValue, row);

        final UaThemeAttrs.ForFont baseFontAttrs;
		// Emphasis picks the base font; a non-zero colour then replaces only the colour and keeps
		// the chosen font, while zero keeps the theme colour.
		if (tmpFormattedValue.getIsEmphasized()) {
        	baseFontAttrs = tableAttrs.getEmphValueFontAttrs();
        } else {
            baseFontAttrs = tableAttrs.getNormValueFontAttrs();
        }
        {
        	final int color = tmpFormattedValue.getRgbColorOrZero();
        	final UaThemeAttrs.ForFont fontAttrs;
        	if (color == 0) {
        		fontAttrs = baseFontAttrs;
        	} else {
        		fontAttrs = new UaThemeAttrs.ForFont(baseFontAttrs.getFont(), color);
        	}
            fontProviders.add(new UaMultiLineText.FontProvider(new UaThemeAttrs.ForFont.Provider() {
            	public UaThemeAttrs.ForFont getAttrs() {
                    return fontAttrs;
                }
            }, 0));
        }

        String retVal = this.dataSource.filterValue(tmpFormattedValue.getValue());
        // Only the first separator splits the value; any later "|||" stays in the URL part.
        final int extensionModeSeparatorIndex = retVal.indexOf("|||");
        if (extensionModeSeparatorIndex > -1) {
        	final String tmpImageUrl = retVal.substring(extensionModeSeparatorIndex + "|||".length());
        	retVal = retVal.substring(0, extensionModeSeparatorIndex);
        	if (AbstractUaMediaInfoUtils.getIsImageUrl(tmpImageUrl)) {
        	    // The image offset is the separator index, which equals the length of the
        	    // shortened text, so "ab|||u" with u an image URL gives text "ab" and the image at
        	    // offset 2, after the last character.
        	    imageProviders.add(new UaMultiLineText.ImageProvider(uaTheme.getImageSet().loadImageIfAny(tmpImageUrl), extensionModeSeparatorIndex));
        	} else {
        	    // A tail that is not an image URL is kept as text, so "ab|||cd" becomes "ab cd".
        	    retVal += " " + tmpImageUrl;
        	}
        }
        return retVal;
    }

}
