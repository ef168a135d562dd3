package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.up.ua.common.widget.table.cellrenderer.TableCellRenderer;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.up.uit.api.UiFieldFormatSpec;

/**
 * <p>Describes the model of table data. UaHlTables use this interface to provide data to the table view.</p>
 *
 * <p>A table registers itself through <tt>setView</tt> to get the layout constraints and to be notified of changes.</p>
 *
 *
 */
public interface UaTableModel {

	/**
	 * Get table label
	 *
	 * @return table label
	 */
	public String getTableLabel();

	/**
	 * Lets the view reevaluate the column layout constraints.
	 */
	public void viewTableLayoutConstraintsMayHaveChanged();

	/**
	 * @param row
	 * @return depth of tree node at the specified row
	 */
	public int getDepthOfTreeNodeAtRow(int row);

	/**
	 * Returns list of data source objects indicating column data sources available
	 * @param col
	 * @return available column data sources
	 */
	public ColDataSource[] getAvailDataSources(int col);

	/**
	 * Set data source for specified column
	 * @param col
	 * @param dataSource
	 */
	public void setColIndex(int col, ColDataSource dataSource);

	/**
	 * Returns index of data source for specified column among available data sources
	 * @param col
	 * @return index of data source
	 */
	public int getIndexOfColDataSourceAmongAvailableSources(int col);

	/**
	 * Returns <code>ColDataSource</code> for specified column
	 * @param col
	 * @return column data source
	 */
	public ColDataSource getColumn(int col);

	/**
	 * Register a table view to callback when the layout constraints and/or data source provided through the table model object change
	 *
	 * @param view
	 */
	public void setView(View view);

	/**
	 * Compute column layout for given constraints
	 * @param constraints
	 * @param shouldLayoutOverflowColumns
	 * @return UaTableColLayout
	 */
	public UaTableColLayout getLayoutForConstraintSet(UaTableColLayoutConstraintSet constraints, boolean shouldLayoutOverflowColumns);

	/**
	 *
	 * @return current UaTableColLayout
	 */
	public UaTableColLayout getLayout();

	/**
	 * The number of columns.
	 */
	public int getNumColumns();

	/**
	 * Get total width of all columns before specified column
	 * @param col col index
	 * @return total width of columns up to but not including specified <tt>col</tt>
	 */
	public int getWidthOfAllColumnsBefore(int col);

	/**
	 * The number of rows of data available
	 */
	public int getNumRows();

	/**
	 * @return all column data sources
	 */
	public UaTableModel.ColDataSource[] getAllColDataSources();

	/**
	 * Gets the current sort.
	 *
	 * @return sort, if any
	 */
	public UaTableModel.Sort getSortIfAny();

	/**
	 * Performs a sort on the table.
	 *
	 *@param sortColAndDirection
	 */
	public void sort(UaTableModel.Sort sortColAndDirection);

	/**
	 * Removes all sorting from the table and returns the sorts to what they were originally.
	 */
	public void removeSorting();

	/**
	 * @param row -1 if no row selection, otherwise a 0-based row index
	 */
	public void setSelectedRowIfAny(int row);

	/**
	 * @return -1 if no selection, otherwise a 0-based row index
	 */
	public int getSelectedRowIfAny();

	/**
	 * Data source of a table column
	 */
	public static interface ColDataSource {

		/**
		 *
		 *
		 * @return column cell alignment, or <code>null</code> if alignment is inferred from row data
		 */
		public UaContentAlignment getColAlignment();

		/**
		 * @param out receives the formatted value
		 * @param row
		 */
		public void getCellFormattedValue(UaFormattedValue out,int row);

		/**
		 * @return Number of rows for which there is data in this column
		 */
		public int getNumRows();

		/**
		 * @return column label
		 */
		public String getLabel();

		/**
		 * @return column width
		 */
		public int getWidth();

		/**
		 * Get column renderer.
		 *
		 * @return column renderer
		 */
		public TableCellRenderer getRenderer();

		/**
		 * Can a sort be made on this column?
		 *
		 * @return <code>true</code> only if column can be sorted
		 */
		public boolean getCanSort();

		/**
		 * Gets format spec for column data source
		 *
		 * @return format spec or <code>null</code> if none
		 */
		public UiFieldFormatSpec getFormatSpecIfAny();
	}

	/**
	 * Sort column and direction.
	 */
	public final static class Sort {

		/**
		 * The direction is a plain boolean, with true meaning ascending. These constants only name
		 * the two values.
		 */
		public final static boolean ASCENDING = true;
		public final static boolean DESCENDING = false;
		/**
		 * The column is held by reference and compared by nothing in this class.
		 */
		private final ColDataSource col;
		private final boolean direction;

		/**
		 * Neither argument is checked, so a Sort may carry a null column. Code reading getColumn()
		 * has to allow for that.
		 */
		public Sort(ColDataSource col, boolean direction) {
			this.col = col;
			this.direction = direction;
		}

		public ColDataSource getColumn() {
			return col;
		}

		/**
		 * This returns ASCENDING (true) or DESCENDING (false). A caller can compare it with either
		 * constant or test it directly.
		 */
		public boolean getDirection() {
			return direction;
		}
	}

	/**
	 * <p>Listener for table model changes</p>
	 *
	 */
	public static interface EventListener {
		/**
		 * Column layout has changed
		 */
		public void colLayoutChanged();

		/**
		 * Data has changed
		 */
		public void dataChanged();

		/**
		 * Selected row has changed
		 */
		public void selectedRowChanged();
	}

	/**
	 * <p><code>View</code> for the table</p>
	 *
	 */
	public static interface View extends UaTableModel.EventListener {
		/**
		 * Get the constraints from the view to use while laying out the current table.
		 *
		 * @return table column layout constraints
		 */
		public UaTableColLayoutConstraintSet getTableColLayoutConstraintSet();

		/**
		 * @return <code>true</code> if overflow columns should be laid out
		 */
		public boolean getShouldLayoutOverflowColumns();

	}

}
