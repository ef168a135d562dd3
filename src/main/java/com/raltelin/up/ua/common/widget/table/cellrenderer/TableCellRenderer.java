package com.raltelin.up.ua.common.widget.table.cellrenderer;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface;

/**
 * Each column of the table is capable of rendering each of its row cells,
 * and the renderer for each column can be updated (i.e. changed) on demand.
 * This leads to two additional requirements. At the same time, the ability
 * to compute useful column level statistics is desirable. This interface
 * describes the renderer-specific responsibilities that make these features
 * work.
 */

public interface TableCellRenderer {

    /**
	 * Returns the column label stats for all cells included in the column.
	 */

    public ColStatsComputationInterface getColStats(int generalColWidthHint);

    /**
     * Draws row rowId inside the given rectangle. Callers may push bounds first and pass
     * cell-relative coordinates, as PairTableCellRenderer does.
     */
    public void paint(final UaGraphicsContext g, final int cellX, final int cellY, final int cellW, final int cellH, final int rowId);

}
