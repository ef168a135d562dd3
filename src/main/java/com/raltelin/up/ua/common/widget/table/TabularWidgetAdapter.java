/*
 * Base adapter for table-like widgets that ties a toolkit table, its content-provider model, the
 * theme and the creation parameters together. Row and column actions both start from the model's
 * selected table row, and a negative row means no selection and gives no dynamic actions.
 * Subclasses supply the row actions, the back-gesture rule and data population. This class puts
 * the row actions after the frame's static actions and hands out one action callback per column.
 * Theme attributes and fonts are looked up on each call from the widget's nesting level within its
 * round container.
 */
package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.ActionFactory;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.param.TabularWidgetCreationParams;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;
import com.raltelin.up.uam.data.UaFormattedValue;

/** Superclass for widget adapters that show tabular data.
 */
public abstract class TabularWidgetAdapter extends WidgetAdapter {
	
	private final Toolkit.Table table;
	
	private final UaTableModelImpl.ControlsForContentProvider tableModel;
	
	private final UaTheme uaTheme;
	
	private final UaThemeAttrs.ForFont.Provider tableFontProvider;
	
	private final UaThemeAttrs.ForFont.Provider tableHeaderFontProvider;
	
	private final TabularWidgetCreationParams context;
	
	public TabularWidgetAdapter(Toolkit.Table table, TabularWidgetCreationParams context, FrameWidgetAdapter performParentAdapter, UaTheme uaTheme, UaTableModelImpl.ControlsForContentProvider tableModel) {
		super(table, context, performParentAdapter);
		
		// A null theme is rejected at once, because every theme, font and width lookup below
		// dereferences it.
		if (uaTheme == null) {
			throw new IllegalArgumentException();
		}
		this.table = table;
		this.tableModel = tableModel;
		
		this.context = context;
		this.uaTheme = uaTheme;
		
		// Each provider is created once but resolves its font attributes on every getAttrs call,
		// so the attributes are read at call time rather than fixed at construction.
		tableFontProvider = new TableFontProvider();
		tableHeaderFontProvider = new TableHeaderFontProvider();
		
	}
	
	public final UaTableModel getTableModel() {
		return tableModel.getTableModel();
	}
	
	/**
	 * Only the selected table row counts. The column's cell at that row is formatted into a fresh
	 * value, and ActionFactory decides whether that value carries a special action. With no
	 * selection (row below zero) the answer is false.
	 */
	public final boolean getHasDynamicActionsForColumn(UaTableModel.ColDataSource colDataSource) {
		int row = tableModel.getSelectedTableRowIfAny();
		boolean returnValue = false;
		if (row < 0) {
			returnValue =  false;
		} else {
			final UaFormattedValue formattedValue = new UaFormattedValue();
			colDataSource.getCellFormattedValue(formattedValue, row);
			returnValue = ActionFactory.hasSpecialAction(formattedValue.getValue());
		}
		return returnValue;
    }

    /**
     * Same row rule as getHasDynamicActionsForColumn: with a selected row, this column's cell
     * value goes to ActionFactory, which may add a special action built with the creation params'
     * action context.
     */
    public final void addDynamicActionsForColumnToList(UaMenuActionList actionsToAddTo, UaTableModel.ColDataSource colDataSource) {
		final int row = tableModel.getSelectedTableRowIfAny();
		if (row >= 0) {
			final UaFormattedValue cellFormattedValue = new UaFormattedValue();
			colDataSource.getCellFormattedValue(cellFormattedValue, row);
			ActionFactory.addSpecialActionIfAny(cellFormattedValue.getValue(), this, context.getActionContext(), actionsToAddTo);
		}    	
    }

    /**
     * The enclosing frame's static actions are added first and the subclass's row actions after
     * them, so the returned array keeps that order.
     */
    public final Action [] getActionsOnRows() {
    	final UaMenuActionList actionsToAddTo = new UaMenuActionList();
    	// static actions of the enclosing frame
    	final Action [] staticActions = getEnclosingFrame().getStaticActions();
    	for (int a = 0; a < staticActions.length; a++) {
    		actionsToAddTo.add(staticActions[a]);
    	}
    	// table-specific (in subclass)
    	addDynamicActionsForRowToList(actionsToAddTo);
    	// retrieve the whole list
    	return actionsToAddTo.getActions();						    	
    }
	
	public final String toDebugString(int nestingLevel) {
		return toDebugStringDefault(nestingLevel);
	}

	/** Provider for column-specific dynamic actions. */ 
    public final NativeActionCallback getDynamicActionProviderForColumn(final UaTableModel.ColDataSource colDataSource) {
    	// The callback captures colDataSource, so each column gets its own provider; it returns
    	// false for both back gestures and default actions.
    	return new NativeActionCallback() {

    		@Override
    		public boolean handleBackGesture() {
    			return false;
    		}

    		@Override
    		public boolean getHasActions() {
    			return getHasDynamicActionsForColumn(colDataSource);
    		}

			@Override
			public boolean executeDefaultAction() {
				return false;
			}

    		@Override
    		public void addActionsToList(UaMenuActionList actions, Toolkit.Widget selectedWidgetIfAny) {
    			addDynamicActionsForColumnToList(actions, colDataSource);
    		}    		
    		
    	};
    }
	
	/// Abstract
	
	@Override
    public abstract void accept(WidgetAdapterVisitor visitor);

	public abstract void addDynamicActionsForRowToList(UaMenuActionList actions);	
	
	@Override
	public abstract boolean handleBackGesture();
	
    @Override
	public abstract void populateDataForSubtype(IxData ixData, FieldPathParams fieldPathParams, boolean altCausedBy);
	
	/// Implementation
	
	protected final UaThemeAttrs.ForTable getThemeAttrs() {
		// Table attributes are chosen by the nesting level within a round container and are
		// fetched on every call rather than cached.
		return uaTheme.getAttrs().getForTable(getNestingLevelWithinRoundContainer());
	}

	protected final UaThemeAttrs.ForTableHeader getHeaderThemeAttrs() {
		return uaTheme.getAttrs().getForTableHeader(getNestingLevelWithinRoundContainer());		
	}
	
	protected final UaThemeAttrs.ForFont.Provider getFontAttrsProvider() {
		return tableFontProvider;
	}

	protected final UaThemeAttrs.ForFont.Provider getHeaderFontAttrsProvider() {
		return tableHeaderFontProvider;
	}
	
	/**
	 * Starts from the device's maximum content width; the theme then derives the table width from
	 * it and the nesting level.
	 */
	protected final int getMaxAvailableTableWidth() {
		int maxContentWidth = Platform.getInstance().getDevice().getMaxContentWidth();
		return uaTheme.getAttrs().getTableWidth(maxContentWidth, getNestingLevelWithinRoundContainer());		
	}
	
	protected final int getColumnSpacing() {
		return getThemeAttrs().getColumnPadding();
	}
	
	protected final int getTablePadding() {
		return getThemeAttrs().getHorizPadding();
	}

	/// Inner
	
	private final class TableFontProvider implements UaThemeAttrs.ForFont.Provider {
		
		public UaThemeAttrs.ForFont getAttrs() {
			return getThemeAttrs().getFontAttrs();
		}
	}
		
	private final class TableHeaderFontProvider implements UaThemeAttrs.ForFont.Provider {
		
		public UaThemeAttrs.ForFont getAttrs() {
			return getHeaderThemeAttrs().getFontAttrs();
		}
	}

}
