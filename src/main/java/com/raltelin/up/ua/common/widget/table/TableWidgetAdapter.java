package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.ua.common.action.ActionFactory;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.param.TableWidgetCreationParams;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;
import com.raltelin.up.uam.data.UaFormattedValue;

/** Adapter for a table on screen.
 * 
 */
public final class TableWidgetAdapter extends TabularWidgetAdapter {
	
	private final TableWidgetCreationParams tableDef;
	
	private final UaTableModelImpl.ControlsForContentProvider tableModel;
	
	private FvmAvailableTableContent tableContent;

	private final String transientDataKey;
	
	private final IxnFrameUpUaAction [] actionsOnRows;
	
	/**
	 * All three of tableDef, initTableContent and tableModel must be non-null or
	 * IllegalArgumentException is thrown. The check runs only after super has already received
	 * them.
	 */
	public TableWidgetAdapter(Toolkit.Table table, TableWidgetCreationParams tableDef, FrameWidgetAdapter performParentAdapter, UaTheme uaTheme, FvmAvailableTableContent initTableContent, UaTableModelImpl.ControlsForContentProvider tableModel) {
		super(table, tableDef, performParentAdapter, uaTheme, tableModel);
		
		if (tableDef == null || initTableContent == null || tableModel == null) {
			throw new IllegalArgumentException();
		}
		this.tableDef = tableDef;
		tableContent = initTableContent;
		
		this.tableModel = tableModel;
				
		// The row actions are created once here; whether each one is offered is decided on every
		// query through computeIsEnabled.
		actionsOnRows = IxnFrameUpUaAction.WithoutWidget.createActions(tableDef.getActionsForRowsWithoutWidgets(), this);
		
		// Key for the table's transient data, derived from the table label.
		transientDataKey = new StringBuffer("table")
			.append(tableDef.getLabel())
			.toString();
		
		// The listener is registered only after every field is assigned, because its callbacks
		// read tableDef, ixData and fieldPathParams.
		tableModel.setAuxEventListener(new TableModelEventListener());
	}

    /**
     * ixData and fieldPathParams must be stored before updateTableContent, which reads both. The
     * boolean flag is not used.
     */
    public final void populateDataForSubtype(IxData ixData, FieldPathParams fieldPathParams, boolean unimportantIfUpdateIsDynamic) {
    	this.ixData = ixData;
    	this.fieldPathParams = fieldPathParams;
    	updateTableContent();
    }
    
	/** Return true if any dynamic actions are available. 
	 */
	public boolean getHasDynamicActions() {
		// Are any of the general actions on the table row enabled?
		for (int a = 0; a < actionsOnRows.length; a++) {
			final IxnFrameUpUaAction action = actionsOnRows[a];
			if (action.computeIsEnabled()) {
				return true;
			}
		}
		// Hmm, is there a special format here for a row?
		int row = tableModel.getSelectedContentRowIfAny();
		boolean hasDefaultAction = false;
		if (row >= 0) {
			// A non-null column means at least one cell of the selected row carries a special
			// action.
			hasDefaultAction = tableModel.findColumnIfAny(new UaTableModelImpl.FindCondition() {
				public boolean acceptValue(UaFormattedValue formattedValue) {
					return ActionFactory.hasSpecialAction(formattedValue.getValue());
				}
			}, row) != null;
		}

		return hasDefaultAction; 
	}
	
	public void addDynamicActionsForRowToList(UaMenuActionList actions) {
		// Nothing is added without a selected table row. Otherwise special cell actions go into
		// the list ahead of the general row actions.
		int row = tableModel.getSelectedTableRowIfAny();
		if (row >= 0) {
			addSpecialActionsIfAnyToList(actions);
			addActionsOnRowsToListIfAny(actions);
		}
	}

	public void addDynamicActionsToList(UaMenuActionList actions, Toolkit.Widget selectedWidgetIfAny) {
	    // no-op: tables don't provide any dynamic actions 'on' the widget, only on their rows.
	}

	public boolean handleBackGesture() {
		return false;  // Let the parent component handle.
	}

	public TableWidgetCreationParams getTableDefinition() {
		return tableDef;
	}
	
	public UaAvailableTableContent getTableContent() {
		return tableContent;
	}
	
	public int getSelectedContentRowIfAny() {
		return tableModel.getSelectedContentRowIfAny();
	}
	
	public final String getDataKey() {
		return transientDataKey;
	}
	
	/// Visitor	
	public void accept(WidgetAdapterVisitor visitor) {
		visitor.visitTable(this);
	}
	
	public int getSelectedRowInFvmIfAny() {
		return tableModel.getSelectedContentRowIfAny();
	}

	public final void setRowColor(int rowInMvm, int rgbColorOrZero) {}
	
	public void setRowEmphasis(int rowInMvn) {}
	
	public final void resetModifiers() {
		super.resetModifiers();
	}

	/**
	 * Returns true even when no row is selected, so the gesture always counts as handled.
	 */
	public boolean executeDefaultAction() {
		if (tableModel.getSelectedTableRowIfAny() >= 0) {
			// Table widget was active and a row was selected.
			tableDef.getDetailOrRowDetailsAction().executeOnWidgetAdapter(this);
		}
		return true; // anyway
	}
		
	/// Implementation
	
	private void updateTableContent() {
		// Re-create the content because the underlying data may have changed.
		tableContent = new FvmAvailableTableContent(tableDef, ixData, getFieldPathParams(), tableContent.getMediaInfoUtils());
		
		// This will give the table model a chance to update the table for the new content.
		tableModel.updateContent(tableContent);
	}

	private void addSpecialActionsIfAnyToList(UaMenuActionList actions) {
		
		// Only called after a selected table row was found, but this looks up the content row.
		final int row = tableModel.getSelectedContentRowIfAny();
				
		tableModel.findColumnIfAny(new UaTableModelImpl.FindCondition() {
			public boolean acceptValue(UaFormattedValue formattedValue) {
				ActionFactory.addSpecialActionIfAny(formattedValue.getValue(), TableWidgetAdapter.this, tableDef.getActionContext(), actions);
				return false;  // keep iterating so the special actions of every column are added
            }
		}, row);
	}
	
	private void addActionsOnRowsToListIfAny(UaMenuActionList actions) {
		for (int a = 0; a < actionsOnRows.length; a++) {
			final IxnFrameUpUaAction action = actionsOnRows[a];
			if (action.computeIsEnabled()) {
				actions.add(action);
			}
		}		
	}

    /**
     * A data change is handled like a selection change, so the stored selected row is rewritten
     * after new data arrives.
     */
    private final class TableModelEventListener implements UaTableModel.EventListener {
    	
		public void dataChanged() {
			selectedRowChanged();
		}
		
		public void colLayoutChanged() {
			// Nothing to do here
		}
		
		@Override
		public void selectedRowChanged() {
			
			final int selectedRowsFieldPath = tableDef.getSelectedRowsFieldPath();
			// Writes nothing until populateDataForSubtype has set ixData, or when the definition
			// has a negative field path.
			if (ixData != null && selectedRowsFieldPath >= 0) {
	
				final int rowInFvmIfAny = getSelectedRowInFvmIfAny(); 
				// Stored as a decimal string, for example content row 3 becomes "3". With no
				// selection an empty string is written.
				final String fvmSelectedRowsValue = rowInFvmIfAny >= 0 ? Integer.toString(rowInFvmIfAny) : "";
				
				final FieldValueKey tableSelectedRowsKey = new FieldValueKey(selectedRowsFieldPath, fieldPathParams);
				ixData.setValue(tableSelectedRowsKey, fvmSelectedRowsValue);
				
			}
			
		}
    }
	
}
