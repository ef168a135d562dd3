/*
 * Defines the content a table shows (label, row count, cell values per column data source and tree
 * depth per row), plus a Provider that holds the current content. Provider.setContent replaces the
 * content and then notifies the single registered listener, if one is set. getContent never
 * returns null: before any content is set, or after it is set to null, it returns an empty content
 * object with zero rows and no columns.
 */
package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.uam.data.UaFormattedValue;

/** Wraps the content available for a table.
 * When the underlying data changes, a new instance is created and handed to the table model.
 */
public interface UaAvailableTableContent {
	
	/** @return the data sources of all available columns */
	public UaTableColDataSource [] getAllAvailableColDataSources();
	
	public String getLabel();	
	
	public int getNumRows();
	
    public void getCellFormattedValue(UaFormattedValue cellFormattedValueToFill, int row, UaTableColDataSource colDataSource);
	
    /** @return the depth of this node in an implicit tree */
	public int getDepthOfTreeNodeAtRow(int cellRow);

	public boolean getRowsMeaningfulOnlyWithFirstColDataSource();

	public final class Provider {
        public interface Listener {
        	public void tableContentChanged();
        }

		private Listener tableContentListener;

		private UaAvailableTableContent availableTableContent;

		/**
		 * Empty content: null label, zero rows, no column data sources and depth zero; filling a
		 * cell leaves the passed value untouched.
		 */
		private final UaAvailableTableContent emptyContent =
			new UaAvailableTableContent() {
				public String getLabel() {
					return null;
				}
				
				public int getNumRows() {
					return 0;
				}
				
				public void getCellFormattedValue(UaFormattedValue formattedValue, int contentRow, UaTableColDataSource colDataSource) { }

				public int getDepthOfTreeNodeAtRow(int contentRow) {
					return 0;
				}
				
				public boolean getRowsMeaningfulOnlyWithFirstColDataSource() {
					return false;
				}

				public UaTableColDataSource [] getAllAvailableColDataSources() {
					return new UaTableColDataSource[] {  };
				}
				
			};
		
		public Provider() {
    	}
        	
		/**
		 * Null initial content is rejected. The no-argument constructor leaves the content null,
		 * which getContent then reports as empty content.
		 */
		public Provider(UaAvailableTableContent initTableContent) {
			this();
			
	    	if (initTableContent == null) {
	    		throw new IllegalArgumentException();
	    	}
			
			availableTableContent = initTableContent;
			
			tableContentListener = null;
		}

		/**
		 * The listener runs only after the new content is stored, so a call to getContent from
		 * inside tableContentChanged already returns the new content.
		 */
		public void setContent(UaAvailableTableContent tableContent) {
			availableTableContent = tableContent;
			if (tableContentListener != null) {
				tableContentListener.tableContentChanged();
			}
		}
		
		public UaAvailableTableContent getContent() {
			if (availableTableContent != null) {
				return availableTableContent;
			} else {
				return emptyContent;
			}	
		}
		
		public void setListener(Listener lstnr) {
			tableContentListener = lstnr;
		}
	}
	
}
