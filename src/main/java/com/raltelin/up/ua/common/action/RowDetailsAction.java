/*
 * Shows the details of the selected row of a tabular widget through the interaction context's
 * showRowDetails. This always-enabled action does so when the widget is a TabularWidgetAdapter
 * with a table model and a selected row. A missing selection shows an error alert, while a
 * non-tabular widget or a missing model does nothing.
 */
package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.common.app.RowDetailsUiModel;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TabularWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.UaTableModel;

/**
 * An action that shows the details of the selected table row.
 */
public final class RowDetailsAction extends IxnFrameUpUaAction.AlwaysEnabledWithoutWidget
{
	private final Action.IxnContext controlsFromApp;

	public RowDetailsAction(final Action.IxnContext ixnContext)
	{
		super("Expand Row", ixnContext.getActionContext());
		controlsFromApp = ixnContext;
	}

	@Override public void executeOnWidgetAdapter(
		final WidgetAdapter widget
	)
	{
		// instanceof is false for null, so a null widget returns without any alert.
		if(widget instanceof TabularWidgetAdapter)
		{
			final UaTableModel modelIfAny =
				((TabularWidgetAdapter) widget).getTableModel();
			if(modelIfAny!=null)
			{
				final int selectedRowIfAny = modelIfAny.getSelectedRowIfAny();
				// A negative index means no row is selected.
				if(selectedRowIfAny<0)
				{
					showError("Could not display details for selected row.");
				}
				else
				{
					final RowDetailsUiModel rowUiModel = new RowDetailsUiModel(
						modelIfAny, selectedRowIfAny, widget);
					controlsFromApp.showRowDetails(rowUiModel);
				}
			}
		}
	}
}
