package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * <p>Table column layout describes with what width, and what data source each column in the underlying table is to be presented in a <code>UaHlTable</code> with this column layout.</p>
 *
 * <p>Instances of this class are immutable.</p>
 *
 */
public final class UaTableColLayout {

	/**
	 * Max length of {@link ColDataSelectionHistory}
	 */
	private static final int MAX_LENGTH__COL_DATA_SELECTION_HISTORY = 100;

	/**
	 * Empty table column layout
	 */
	static final UaTableColLayout EMPTY = new UaTableColLayout(0,new UaTableColLayout.ColSpec[0]);

	/**
	 * Row width for which this column layout was computed
	 */
	private final int rowWidth;

	/** Presentation spec of each column */
	private final ColSpec[] colSpecs;


	//--------------------------------------------------------------------
	UaTableColLayout(int rowWidth,ColSpec[] colSpecs) {
		// A negative row width or a null spec array is rejected here. The array is stored as
		// given, so a caller that changes it afterwards also changes this layout.
		if ((rowWidth < 0) || (colSpecs == null)) {
			throw new IllegalArgumentException();
		}
		this.rowWidth = rowWidth;
		this.colSpecs = colSpecs;
	}

	/**
	 * @return Row width that this column layout was computed for
	 */
	public int getRowWidth() {
		return this.rowWidth;
	}

	/**
	 *
	 * @return Number of columns in layout
	 */
    public int getNumCols() {
		// The methods taking a col index do no range checks. An index outside 0 to getNumCols()-1
		// fails with the array's own out-of-bounds exception.
		return this.colSpecs.length;
	}

	/**
	 * Get index of column data source among available sources
	 *
	 * @param col
	 * @return value that is <code>&gt;= 0</code> and <code>&lt;</code> the number of available col data sources of the column
	 */
	public int getIndexOfColDataSourceAmongAvailableSources(int col) {
		return this.colSpecs[col].getIndexOfColDataSourceAmongAvailableSources();
	}

	/**
	 * Get col data source
	 *
	 * @param col
	 * @return data source of specified column
	 */
	public UaTableModel.ColDataSource getColDataSource(int col) {
		return this.colSpecs[col].getDataSource();
	}



	/**
	 * @param col
	 * @return computed width of specified column
	 */
	public int getColWidth(int col) {
		return this.colSpecs[col].getColWidth();
	}

	/**
	 *
	 *
	 * @param col
	 * @return UaContentAlignment for specified column, or <code>null</code> if data alignment isn't specified by intrinsic column data source settings
	 */
	public UaContentAlignment getColAlignment(int col) {
		return this.colSpecs[col].getColAlignment();
	}

	/**
	 * Get computed width of column for specified column data source
	 *
	 * @param col
	 * @return computed column width for specified column data source, or -1 if no column in layout uses it
	 */
	public int getDefaultColWidth(UaTableModel.ColDataSource col) {
		// The first column using the source wins if several do. A null argument throws when equals
		// is called on it.
		for (int i=0;i<this.colSpecs.length;++i) {
			if (col.equals(this.colSpecs[i].getDataSource())) {
				return getColWidth(i);
			}
		}
		return -1;
	}

	/**
	 * @param col
	 * @return Array of UaTableModel.ColDataSource objects available for column
	 */
	public UaTableModel.ColDataSource[] getAvailableColDataSources(int col) {
		return this.colSpecs[col].getAvailableColDataSources();
	}


	//--------------------------------------------------------------------
	@Override
    public int hashCode() {
		// Only the row width is hashed. This stays consistent with equals, which also requires
		// equal widths, but layouts for the same width always share a hash.
		return this.rowWidth;
	}

	@Override
    public boolean equals(Object o) {
		if (o instanceof UaTableColLayout) {
			final UaTableColLayout other = (UaTableColLayout) o;
			// Two layouts are equal only when both the row width and the column spec arrays match.
			return ((this.rowWidth == other.rowWidth) &&
					J2meArrayUtils.equals(this.colSpecs,other.colSpecs));
		}
		return false;
	}

	/**
	 * @return a debug string
	 */
	@Override
	public String toString() {
		// Only the row width is printed; the column specs are left out.
		StringBuffer sb = new StringBuffer();
		sb.append("[Column layout for row width (");
		sb.append(rowWidth);
		sb.append(")]");
		return sb.toString();
	}


	//--------------------------------------------------------------------
	/**
	 * Computes layout of columns within a specified view
	 */
	static interface Algorithm {

		/**
		 *
		 * @param constraints Table column layout constraints
		 * @param shouldLayoutOverflowColumns
		 * @param availableStats
		 * @param colSelectionHistory
		 * @param treeTable
		 * @return computed column layout
		 */
		public UaTableColLayout computeColLayout(UaTableColLayoutConstraintSet constraints,
												 boolean shouldLayoutOverflowColumns,
												 ColStatsComputationInterface[] availableStats,
												 ColDataSelectionHistory colSelectionHistory,
												 boolean treeTable);
	}

	//--------------------------------------------------------------------
	interface ColData {

		/**
		 * The value is written into the caller's object rather than returned, so one object can be
		 * reused across rows.
		 */
		public void getCellFormattedValue(UaFormattedValue outValue, int row);

		public UaTableModel.ColDataSource getColumn();

		public int getNumRows();

	}


	//--------------------------------------------------------------------
	/**
	 * A list of the most recent column data source selections made for various widths of the underlying table, ordered from most to least recently made
	 */
	public static final class ColDataSelectionHistory {

		/**
		 * Empty col data source selection history
		 */
		public static final ColDataSelectionHistory EMPTY = new ColDataSelectionHistory(new UaTableColLayout.ColDataSelectionRecord[0]);

		//
		// Private object state...
		//
		/**
		 * Selection records, from most to least recently made
		 */
		private final ColDataSelectionRecord[] selections;

		/**
		 * Only EMPTY and the with... methods call this, each passing a freshly built array. That
		 * keeps a history from sharing its array with any caller.
		 */
		private ColDataSelectionHistory(ColDataSelectionRecord[] selections) {
			if (selections == null) {
				throw new IllegalArgumentException();
			}
			this.selections = selections;
		}

		/**
		 * @return number of selection records
		 */
		public int getNumSelections() {
			return this.selections.length;
		}

		/**
		 * Get the i'th most recent selection record. For example, getSelection(0) gives most recent selection, getSelection(1) gives the next most recent selection, etc.
		 *
		 * @return selection record
		 */
		public ColDataSelectionRecord getSelection(int i) {
			return this.selections[i];
		}

		/**
		 * Get a new history with specified selection added to the head, and all non-matching selections following the selection added to the tail (non-matching defined so as to ensure that the history depicts only the most recent selections for each <tt>dataSource</tt>/<tt>col</tt>.
		 * If added selection would cause history to exceed maximum length, then the tail of the current history is truncated so that the maximum length is not exceeded.
		 *
		 *
		 * @param layoutWhenSelectionWasMade
		 * @param colForWhichSelectionWasMade
		 * @param selectedDataSource
		 * @return - a new <code>ColDataSelectionHistory</code> value
		 */
		public ColDataSelectionHistory withNewSelection(
				UaTableColLayout layoutWhenSelectionWasMade,
				int colForWhichSelectionWasMade,
				UaTableModel.ColDataSource selectedDataSource) {
			// The record takes its row width from the layout. A negative col or a null data source
			// makes the record constructor throw.
			final ColDataSelectionRecord newDataSelectionRecord = new ColDataSelectionRecord(layoutWhenSelectionWasMade.getRowWidth(),colForWhichSelectionWasMade,selectedDataSource);

			// The capacity is the history cap, since the result never holds more than 100 records.
			final WlArrayList newDataSelectionList = new WlArrayList(MAX_LENGTH__COL_DATA_SELECTION_HISTORY);
			newDataSelectionList.add(newDataSelectionRecord);

			final int newSelectionCol = newDataSelectionRecord.getCol();
			final UaTableModel.ColDataSource newSelectionDataSource = newDataSelectionRecord.getColDataSource();
			for (int i=0;i<this.selections.length;++i) {
				final ColDataSelectionRecord oldSelection = this.selections[i];
				// An older record is dropped if it shares either the column or the data source
				// with the new one. For example, with history [(1,A),(2,B),(3,C)], adding (2,A)
				// gives [(2,A),(3,C)].
				if ((oldSelection.getCol() != newSelectionCol) &&
					(oldSelection.getColDataSource().equals(newSelectionDataSource) == false)) {

					newDataSelectionList.add(oldSelection);
					// The size is checked after each add, and the new record already counts. So at
					// most 99 older records are kept, in their original order.
					if (newDataSelectionList.getSize() >= MAX_LENGTH__COL_DATA_SELECTION_HISTORY) {
						// We've reached this max length, so stop adding...
						break;
					}
				}
			}

			final ColDataSelectionRecord[] newRecords = (ColDataSelectionRecord[]) newDataSelectionList.toArray(new ColDataSelectionRecord[newDataSelectionList.getSize()]);
			return new ColDataSelectionHistory(newRecords);
		}

		/**
		 * @param allAvailableColDataSources
		 * @return new <code>ColDataSelectionHistory</code> instance with subset of records less those referencing unavailable col data
		 */
		public ColDataSelectionHistory withSelectionsOnlyReferencing(UaTableColDataSource[] allAvailableColDataSources) {
			final J2meHashSet allSourceSet = new J2meHashSet();
			for (int i=0;i<allAvailableColDataSources.length;++i) {
				allSourceSet.add(allAvailableColDataSources[i]);
			}

			final WlArrayList newDataSelectionList = new WlArrayList(this.selections.length);
			for (int i=0;i<this.selections.length;++i) {
				final ColDataSelectionRecord oldSelection = this.selections[i];
				// A record survives only if its col is below the number of sources passed in and
				// its data source is in the set. An empty array therefore empties the history.
				if (oldSelection.getCol() < allAvailableColDataSources.length) {
					// Keep only selections whose data source is still available
					if (allSourceSet.contains(oldSelection.getColDataSource())) {
						newDataSelectionList.add(oldSelection);
					}
				}
			}

			final ColDataSelectionRecord[] newRecords = (ColDataSelectionRecord[]) newDataSelectionList.toArray(new ColDataSelectionRecord[newDataSelectionList.getSize()]);
			return new ColDataSelectionHistory(newRecords);
		}

	}

	/**
	 * Column data source selection record
	 */
	static final class ColDataSelectionRecord {

		/* Row width for which col data source selection is true... */
		private final int rowWidthWhenSelectionWasMade;

		/* Col index for which selection is true... */
		private final int col;

		/* Col data source selected for the specified column index for the previous specified row width... */
		private final UaTableModel.ColDataSource dataSource;

		private ColDataSelectionRecord(int rowWidthWhenSelectionWasMade,int col,UaTableModel.ColDataSource dataSource) {
			// The row width is not validated, so any int is accepted.
			if ((col < 0) || (dataSource == null)) {
				throw new IllegalArgumentException();
			}
			this.rowWidthWhenSelectionWasMade = rowWidthWhenSelectionWasMade;
			this.col = col;
			this.dataSource = dataSource;
		}

		/**
		 * @return row width for which col data source selection is true
		 */
		public int getRowWidthWhenSelectionWasMade() {
			return this.rowWidthWhenSelectionWasMade;
		}

		/**
		 * @return col index for which selection is true
		 */
		public int getCol() {
			return this.col;
		}

		/**
		 * @return col data source selected for the specified col index for the previous specified row width
		 */
		public UaTableModel.ColDataSource getColDataSource() {
			return this.dataSource;
		}
	}

	//--------------------------------------------------------------------
	/**
	 * Specification for presenting a column
	 */
	static final class ColSpec {

		/**
		 * Index of column data source among available column data sources
		 */
		private final int indexOfColDataSourceAmongAvailableSources;

		/**
		 * Col data sources available for this column
		 */
		private final UaTableModel.ColDataSource[] availableColDataSources;


		/**
		 * Computed col width
		 */
		private final int defaultColWidth;


		/**
		 * Create the col spec
		 * @param availableColDataSources
		 * @param indexOfColDataSourceAmongAvailableSources
		 * @param defaultColWidth
		 */
		ColSpec(UaTableModel.ColDataSource[] availableColDataSources,
                int indexOfColDataSourceAmongAvailableSources,
                int defaultColWidth) {
			// The index must address an entry of the array. This guarantees getDataSource() never
			// indexes out of bounds. The width is not checked.
			if ((availableColDataSources == null) ||
				(indexOfColDataSourceAmongAvailableSources < 0) ||
				(indexOfColDataSourceAmongAvailableSources >= availableColDataSources.length)) {
				throw new IllegalArgumentException();
			}
			this.indexOfColDataSourceAmongAvailableSources = indexOfColDataSourceAmongAvailableSources;
			this.availableColDataSources = availableColDataSources;
			this.defaultColWidth = defaultColWidth;
		}

		/**
		 * @return index of this column's data source, among available column data sources
		 */
		public int getIndexOfColDataSourceAmongAvailableSources() {
			return this.indexOfColDataSourceAmongAvailableSources;
		}

		/**
		 * @return data source for the specified column
		 */
		public UaTableModel.ColDataSource getDataSource() {
			return this.availableColDataSources[this.indexOfColDataSourceAmongAvailableSources];
		}

		/**
		 * @return available col data sources for the specified column
		 */
		public UaTableModel.ColDataSource[] getAvailableColDataSources() {
			return this.availableColDataSources;
		}

		/**
		 * @return computed column width for specified column
		 */
		public int getColWidth() {
			return this.defaultColWidth;
		}

		/**
		 * @return computed alignment for specified column, or <code>null</code> if data alignment isn't specified by intrinsic column data source settings
		 */
		public UaContentAlignment getColAlignment() {
			// This is null when the selected source leaves alignment to the row data.
			return getDataSource().getColAlignment();
		}

		@Override
		public int hashCode() {
			// The available sources are left out of the hash. That is consistent with equals,
			// because equal specs always share the width and index.
			return this.defaultColWidth ^ this.indexOfColDataSourceAmongAvailableSources;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ColSpec) {
				ColSpec other = (ColSpec) o;
				return ((this.indexOfColDataSourceAmongAvailableSources == other.indexOfColDataSourceAmongAvailableSources) &&
						(this.defaultColWidth == other.defaultColWidth) &&
						J2meArrayUtils.equals(this.availableColDataSources,other.availableColDataSources));
			}
			return false;
		}
	}

}
