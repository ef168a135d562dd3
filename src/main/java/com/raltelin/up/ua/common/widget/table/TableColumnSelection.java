package com.raltelin.up.ua.common.widget.table;

/**
 * Maps display positions to column indices in the table model, so the columns shown and their
 * order can differ from the model's column list.
 */
public interface TableColumnSelection {
	
	
	/**
	 * Get the number of columns selected for display.
	 * 
	 * @return The number of columns selected for display. This should be zero or greater.
	 */
	int getNumDisplayedColumns();
	
	
	/**
	 * Get the index within the table of the column with a given display index.
	 * 
	 * @param displayColumnIndex <code>displayColumnIndex</code> should be less than the number of
	 *            columns selected for display (see <code>getNumDisplayedColumns()</code>).
	 *            However, some negative numbers may be acceptable.
	 * @return The index within this table model of the data source for column <code>displayColumnIndex</code> as it
	 *         will appear in the table shown to the user.
	 */
	int getDisplayedColumnIndex(int displayColumnIndex);
	
	
}
