/*
 * Presents one table row as a list of columns. Labels, formatted values, format specs and
 * per-column actions all come from the table's column data sources, looked up by column index for
 * the fixed row number. Row-level actions and the interaction come from the tabular widget
 * adapter.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TabularWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.UaTableModel;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.up.uit.api.UiFieldFormatSpec;

public final class RowDetailsUiModel {

	private final UaTableModel.ColDataSource[] dataSources;
	
	private final TabularWidgetAdapter widgetAdapter;

	private final int rowNumber;
	
	/**
	 * Scratch value refilled on every getColumnValue call, so two such calls must not run at the
	 * same time.
	 */
	private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();

	public RowDetailsUiModel(final UaTableModel tableModel, final int rowNumber, final WidgetAdapter widgetAdapter) {
		// The adapter must be a TabularWidgetAdapter, because the column and row actions are
		// fetched through it; anything else makes the constructor throw IllegalArgumentException.
		if ((tableModel == null) || (widgetAdapter == null) || (!(widgetAdapter instanceof TabularWidgetAdapter))) {
			throw new IllegalArgumentException();
		}
		// The column data sources are captured once here, and the row number is not checked
		// against the table.
		this.dataSources = tableModel.getAllColDataSources();
		this.rowNumber = rowNumber;
		this.widgetAdapter = (TabularWidgetAdapter) widgetAdapter;
	}

    protected UaMenuActionList getFrameSpecificActionsIfAny() {
        return null;
    }

    public String getTitle() {
        return "Row Details";
    }

	public UaIxn getIxn() {
		return this.widgetAdapter.getEnclosingFrame().getIxnIfSet();
	}

	public int getRowNumber() {
		return this.rowNumber;
	}

	public int getColumnCount() {
		return this.dataSources.length;
	}

	public UaTableModel.ColDataSource getColDataSource(final int column) {
		// Column indexes outside 0 to getColumnCount() - 1 throw ArrayIndexOutOfBoundsException,
		// here and in the other per-column getters.
		return this.dataSources[column];
	}

	public String getColumnValue(final int column) {
		final UaTableModel.ColDataSource tcol = this.dataSources[column];
		tcol.getCellFormattedValue(this.tmpFormattedValue, this.rowNumber);
		return this.tmpFormattedValue.getValue();
	}

	public String getColumnName(final int column) {
		return this.dataSources[column].getLabel(); 
	}

	public UiFieldFormatSpec getColumnFormatSpec(final int column) {
		return this.dataSources[column].getFormatSpecIfAny();
	}

	public NativeActionCallback getActionProviderForColumn(final int column) {
		return this.widgetAdapter.getDynamicActionProviderForColumn(this.dataSources[column]);
	}

    public Action[] getActionsOnRows() {
        return this.widgetAdapter.getActionsOnRows();
    }

}
