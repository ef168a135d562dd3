/*
 * Describes a button for the toolkit: the action it runs, whether that action is enabled, whether
 * it handles interaction itself, and how it is drawn. The proto action is either parsed from the
 * first child element of the button's XML element or passed in directly. The button action and the
 * enablement provider share that proto action and look up the widget adapter on every call, not at
 * creation, so they stay inert until an adapter has been set.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.ActionFactory;
import com.raltelin.up.ua.common.action.CallbackAction;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.platform.ButtonRendererFactory;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class ButtonWidgetCreationParams extends CreationContext implements Toolkit.ButtonWidgetSpec {
	private final UaTheme uaThemeIfSet;
	private final IxnFrameUpUaAction.WithoutWidget protoAction;

	public ButtonWidgetCreationParams(Document doc, int xml_ID, Action.IxnContext actionContext,
			Toolkit.Container parentContainer, UaTheme uaThemeIfSet) {
		super(doc, xml_ID, actionContext, parentContainer);
		this.uaThemeIfSet = uaThemeIfSet;

		// The action definition is the first child element of the button element, and its parsed
		// result becomes the proto action.
		int actionElID = XmlUtil.getFirstChildElement(doc, xml_ID);
		protoAction = ActionFactory.createAction(doc, actionElID, actionContext);
	}

	public ButtonWidgetCreationParams(IxnFrameUpUaAction.WithoutWidget protoAction, String labelIfAny,
			Action.IxnContext actionContext, Toolkit.Container parentContainer, UaTheme uaThemeIfSet) {
		super(labelIfAny, actionContext, parentContainer);
		this.uaThemeIfSet = uaThemeIfSet;
		// The inner action and enablement classes dereference protoAction without checks, so a
		// null is rejected here.
		if (protoAction == null) throw new IllegalArgumentException();
		this.protoAction = protoAction;
	}

	/**
	 * Returns an action, named after the proto action's label, that executes the
	 * proto action on the widget adapter once one is set.
	 */
	public Action getButtonAction() {
		return new ButtonAction(getWidgetAdapterProvider());
	}

	public Action.EnablementProvider getActionEnablementProvider() {
		// Each call builds a new provider that checks enablement live, so its answer can change
		// once an adapter is set.
		return new ActionEnablementProviderImpl(getWidgetAdapterProvider());
	}

	public boolean getHandlesIxn() {
		// Only a CallbackAction that itself reports handling interaction gives true; every other
		// action type gives false.
		return protoAction instanceof CallbackAction && ((CallbackAction)protoAction).getHandlesIxn();
	}

	public Toolkit.ButtonRenderer getButtonRenderer(Toolkit.ButtonState state, UaThemeAttrs.ForButtonField uaThemeAttribs) {
		// The theme may be unset and is passed through as is, together with this context's label.
		return ButtonRendererFactory.createDefaultButtonRenderer(uaThemeIfSet, state, uaThemeAttribs, getLabel());
	}

	/**
	 * Enables the action only when a widget adapter is set and the proto action
	 * is enabled for it.
	 */
	private final class ActionEnablementProviderImpl implements Action.EnablementProvider {
		private final WidgetAdapterProvider widgetAdapterProvider;

		public ActionEnablementProviderImpl(WidgetAdapterProvider widgetAdapterProvider) {
			if (widgetAdapterProvider == null) throw new IllegalArgumentException();
			this.widgetAdapterProvider = widgetAdapterProvider;
		}

		public boolean getIsActionEnabled() {
			WidgetAdapter adapt = widgetAdapterProvider.getWidgetAdapterIfSet();
			// The short-circuit keeps getIsEnabledFor from ever receiving a null adapter.
			return (adapt != null) && protoAction.getIsEnabledFor(adapt);
		}
	}
	/**
	 * Action that delegates execution of the proto action to the widget adapter.
	 */
	private final class ButtonAction extends AbstractUpUaAction {

		private final WidgetAdapterProvider widgetAdapterProvider;

		public ButtonAction(WidgetAdapterProvider widgetAdapterProvider) {
			// The label is copied from the proto action once, when this action is built.
			super(protoAction.getLabel());
			if (widgetAdapterProvider == null) throw new IllegalArgumentException();
			this.widgetAdapterProvider = widgetAdapterProvider;
		}

		public void execute() {
			WidgetAdapter adapt = widgetAdapterProvider.getWidgetAdapterIfSet();
			if (adapt != null) {
				protoAction.executeOnWidgetAdapter(adapt);
			} else {
				// A press with no adapter is logged and ignored rather than thrown.
				Log.error("Attempt to press button before context was initialized with widget adapter.");
			}
		}
	}
}
