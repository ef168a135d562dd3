package com.raltelin.up.ua.common.widget.table.cellrenderer;

import com.raltelin.up.ua.common.widget.table.UaTableModel;

/**
 * Column-level size queries for a table view, apart from the per-cell painting done by
 * TableCellRenderer.
 */
public interface UaTableCellRenderer {

    /**
     * Some table views may or may not want to reserve space
     * for the header text for each column. If not, a specific
     * column can report 0 for its width (even if the column
     * header won't get painted).
     *
     * @param column the column
     * @return the header width
     */
    int getColumnHeaderWidth(final UaTableModel.ColDataSource column);

    /**
     * Any table view column header requires some minimum amount
     * of space to be allocated no matter what.
     *
     * @param column the column
     * @return the minimum header width
     */
    int getColumnHeaderMinWidth(final UaTableModel.ColDataSource column);

    /**
     * Width the given row's cell in this column would like to have.
     */
    int getCellPreferredWidth(final UaTableModel.ColDataSource column, final int row);

}
