package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;

/**
 * Acts as a facade for the set of actions available for a certain widget in the
 * context of the document and the menu.
 */
public final class ContextActionProviderImpl implements NativeActionCallback {
	private final WidgetAdapterProvider widgetAdapterProvider;
	
	/**
	 * Actions offered as no-op entries while no widget adapter is set.
	 */
	private final IxnFrameUpUaAction.WithoutWidget[] actionsWithoutWidgets;

	/**
	 * A null array becomes an empty one, so the fallback paths below never need a null check.
	 */
	public ContextActionProviderImpl(WidgetAdapterProvider widgetAdapterProvider,
			IxnFrameUpUaAction.WithoutWidget[] actionsWithoutWidgets) {
		if (widgetAdapterProvider == null) throw new IllegalArgumentException();
		this.widgetAdapterProvider = widgetAdapterProvider;
		// Copy of the actions` array ensures they are not changed.
		this.actionsWithoutWidgets = actionsWithoutWidgets != null 
				? IxnFrameUpUaAction.WithoutWidget.cloneArray(actionsWithoutWidgets)
				: new IxnFrameUpUaAction.WithoutWidget[0];
	}
	public WidgetAdapterProvider getWidgetAdapterProvider() {
		return widgetAdapterProvider;
	}
	public IxnFrameUpUaAction.WithoutWidget[] getActionsWithoutWidgets() {
		// Return a copy of the actions` array so it cannot be changed by consumer.
		return IxnFrameUpUaAction.WithoutWidget.cloneArray(actionsWithoutWidgets);
	}
	public boolean handleBackGesture() {
		WidgetAdapter adapt = getWidgetAdapterIfSet();
		// With no adapter the gesture and the default action are reported as not handled.
		return (adapt != null) ? adapt.handleBackGesture() : false;
	}
	
	public boolean executeDefaultAction() {
		WidgetAdapter adapt = getWidgetAdapterIfSet();
		return (adapt != null) ? adapt.executeDefaultAction() : false;
	}
	/**
	 * Returns whether or not there are any actions to display.
	 */
	public boolean getHasActions() {
		WidgetAdapter adapt = getWidgetAdapterIfSet();
		// Before the adapter is set, the menu may still offer the fallback actions.
		return (adapt != null) ? adapt.getHasAnyActions()
				: actionsWithoutWidgets.length > 0;
	}

	/**
	 * Adds the actions appropriate to the widget to the given menu list.
	 */
	public void addActionsToList(UaMenuActionList list, Toolkit.Widget widgetWithFocus) {
		WidgetAdapter adapt = getWidgetAdapterIfSet();
		if (adapt != null) {
			adapt.addActionsToList(list, widgetWithFocus);			
		} else {
			for (int i = 0; i < actionsWithoutWidgets.length; i++) {
				// Fallback entries are wrapped as NoopAction, matching the no-op contract of the
				// field.
				list.add(new CreationContext.NoopAction(actionsWithoutWidgets[i]));
			}
		}
	}
	
	private WidgetAdapter getWidgetAdapterIfSet() {
		// The adapter is read again on every call, so each method moves from fallback to adapter
		// behaviour as soon as the provider has one.
		return widgetAdapterProvider.getWidgetAdapterIfSet();
	}
}
