package com.raltelin.up.ua.common.widget.table;

/**
 * <p>Properties describing the constraints for a table column layout</p>
 *
 *
 */
public interface UaTableColLayoutConstraintSet {

	/**
	 * @return available viewportWidth for table
	 */
	public int getViewportWidth();

	/**
	 * @return number of pixels separating this column and the next column in the row
	 */
	public int getColumnSeparation();

}
