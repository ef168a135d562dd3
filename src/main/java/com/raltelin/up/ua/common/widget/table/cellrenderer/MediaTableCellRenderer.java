/*
 * Shows a cell either as an image or as plain text. The cell value, after the source's filter, is
 * loaded as an image when it is recognised as an image URL; otherwise it is tried as
 * Base64-encoded image data, and if neither yields an image the value itself is drawn as text.
 * updateTmpImage does this work once per row and caches the image, the text and the formatted
 * value in fields, so every public method calls it first and then reads them. The sizes feed the
 * ColStatsComputation built in getColStats.
 */
package com.raltelin.up.ua.common.widget.table.cellrenderer;

import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.platform.llui.AbstractUaMediaInfoUtils;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.up.ua.common.widget.table.ColStatsComputation;
import com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface;
import com.raltelin.up.ua.common.widget.table.UaTableModelImpl;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.util.encode.Base64;

public class MediaTableCellRenderer implements TableCellRenderer, ColStatsComputation.SizeProvider {

    private final UaThemeAttrs.ForTable tableAttrs;
    private final UaTableModelImpl.MediaColDataSource dataSource;
    private final UaTheme uaTheme;
    private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();
    private final UaTimer timer;
    /**
     * This cache is keyed by tmpImageRowIfAny, where -1 means nothing is cached yet, so the first
     * request loads even for row 0. After an update, at most one of tmpImageIfAny and originalText
     * is non-null.
     */
    private UaLlUiPlatform.Image tmpImageIfAny;
    private int tmpImageRowIfAny = -1;
	private String originalText;


    public MediaTableCellRenderer (final UaTableModelImpl uaTableModelImpl, final UaContentAlignment colAlignment,
    		final UaTableModelImpl.MediaColDataSource dataSource, final UaThemeAttrs.ForTable tableAttrs, final UaTheme uaTheme, UaTimer timer) {
        this.tableAttrs = tableAttrs;
        this.dataSource = dataSource;
        this.uaTheme = uaTheme;
        this.timer = timer;
    }

    public ColStatsComputationInterface getColStats(int viewWidth) {
        return new ColStatsComputation (tableAttrs, this, dataSource, uaTheme.getImageNameSet().getTableHeaderSortArrowSize(), timer, viewWidth);
    }

    public void paint(UaGraphicsContext graphics, int x, int y, int width, int height, int row) {
        updateTmpImage(row);
        
        if (this.tmpImageIfAny != null) {
            int cellHeight = height;
            int cellWidth = width;

            // Centres the image, so a 20-pixel image in a 30-pixel cell gets offset 5; an image
            // larger than the cell gets a negative offset, which is clamped to 0.
            int imageY = (cellHeight - tmpImageIfAny.getHeight())/2;
            int imageX = (cellWidth - tmpImageIfAny.getWidth())/2;
            if (imageY < 0) {
                imageY = 0;
            }
            if (imageX < 0) {
                imageX = 0;
            }
            UaTheme.drawImage(graphics, this.tmpImageIfAny, imageX, imageY, graphics.getWidth(), graphics.getHeight());
        } else if (this.originalText != null && this.originalText.length() > 0) {
            final UaThemeAttrs.ForFont normTableFontAttrs = tableAttrs.getNormValueFontAttrs();
            final UaThemeAttrs.ForFont emphValueFontAttrs = tableAttrs.getEmphValueFontAttrs();
            // Reads tmpFormattedValue as filled by updateTmpImage for this row; it is rewritten
            // only when a different row is requested, so it still matches.
            final int rgb = tmpFormattedValue.getRgbColorOrZero();
            final boolean cellIsEmphasized = tmpFormattedValue.getIsEmphasized();
            UaTheme.prepDrawableForText(graphics, cellIsEmphasized ? emphValueFontAttrs : normTableFontAttrs);

            int preferredColor = rgb != 0 ? rgb : tableAttrs.getFontAttrs().getColor();
            // Forces the alpha byte to opaque, so a colour given as plain RGB such as 0x336699
            // becomes 0xFF336699.
            preferredColor = 0xFF000000 | preferredColor;
            graphics.setColor(preferredColor);

            final UaLlUiPlatform platform = graphics.getLowLevelUiPlatform();
            final UaLlUiPlatform.Font font = graphics.getFont();
            // Centres one text line vertically: height 30 with a 12-pixel font gives textY = y +
            // 9.
            int textY = y + (height - font.getHeight()) / 2;
            graphics.pushClip(x, textY, width, height);
            graphics.drawText(originalText, x, textY, platform.getTextAnchorTopLeft());
            graphics.popClip();
        }
    }

    public int getPreferredWidth(int row) {
        updateTmpImage(row);
        return tmpImageIfAny != null ? tmpImageIfAny.getWidth() : (this.originalText != null && this.originalText.length() > 0 ? tableAttrs.getFontAttrs().getFont().getTextWidth(this.originalText) : 0);
    }

    public int getPreferredHeight(int row) {
        updateTmpImage(row);
        return tmpImageIfAny != null ? tmpImageIfAny.getHeight() : (this.originalText != null && this.originalText.length() > 0 ? tableAttrs.getFontAttrs().getFont().getHeight() : 0);
    }

    private void updateTmpImage(int row) {
        // Reusing the cached result lets paint and both size queries for one row share a single
        // load; the cache changes only when another row is asked for.
        if (tmpImageRowIfAny != row) {
            tmpImageIfAny = null;
            this.originalText = null;
            dataSource.getCellFormattedValue(this.tmpFormattedValue, row);
            final String value = dataSource.filterValue(tmpFormattedValue.getValue());
            if (AbstractUaMediaInfoUtils.getIsImageUrl(value)) {
                tmpImageIfAny = uaTheme.getImageSet().loadImageIfAny(value);
            } else {
            	// Any exception from decoding or loading leaves tmpImageIfAny null, so the value
            	// falls through to the text branch.
            	try {
            		tmpImageIfAny = uaTheme.getImageSet().loadImage(value, Base64.decodeToBytes(value));
                } catch (Exception ex) {
                    //not really interested in this error, cell value is *probably* not a b64 encoded image.
                }
            }
            if (this.tmpImageIfAny == null) {
            	this.originalText = value;
            }
            tmpImageRowIfAny = row;
        }
    }

}
