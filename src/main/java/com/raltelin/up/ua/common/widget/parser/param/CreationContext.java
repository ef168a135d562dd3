/*
 * Reads one widget element of a parsed XML document into fixed settings that widget-building code
 * then queries through getters. The XML constructor first rejects elements that lack the common
 * attributes. It then parses the scalar attributes and builds the actions declared under a
 * behaviors child. It also builds optional interactive-field and format specs from child elements.
 * A second constructor serves widgets made without XML and fills the same fields with fixed
 * defaults. The actions live in a context action provider that shares one widget adapter provider,
 * which setWidgetAdapter fills once the widget exists. Subclasses call a super constructor and
 * then read their own attributes.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.ActionFactory;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.parser.UaFormatSpecDeserializerImpl;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.uit.api.SpecialIoTypeModel;
import com.raltelin.up.uit.api.UiFieldFormatSpec;

public abstract class CreationContext implements Toolkit.SimpleWidgetSpec {
	/**
	 * Stored in paramsLength when the element has no length attribute, and always by the
	 * constructor that takes no XML.
	 */
	public static final int DEFAULT_PARAMS_LENGTH = -1;
	
	private final Action.IxnContext ixnActionContext;
	private final boolean editable;
	private final String label, defaultValue, uiNodeId;
	private final boolean isOptional;
	/**
	 * Each of these is -1 or DEFAULT_PARAMS_LENGTH when its attribute is absent.
	 */
	private final int fieldPath, paramsLength;
	private final Toolkit.Container parentContainer;
	/**
	 * Null unless the element has an interactiveField child.
	 */
	private final UaInteractiveFieldSpec interactiveFieldSpecIfAny;
	/**
	 * Holds the behaviors' actions together with the widget adapter provider that setWidgetAdapter
	 * and getWidgetAdapterProvider reach through it.
	 */
	private final ContextActionProviderImpl contextActionProvider;
	/**
	 * Both this and severityValueFieldPath are -1 when their attributes are absent.
	 */
	private final int kpiPriorityIfAny;
	
	private final int severityValueFieldPath;
	private final UiFieldFormatSpec uiFormatSpecIfAny;
	
	/**
	 * Throws an exception if <code>doc</code> or <code>actionContext</code> is null.
	 */
	public CreationContext(Document doc, int elm, Action.IxnContext actionContext, Toolkit.Container parentContainer) {
		super();
		// parentContainer is not checked here, unlike in the other constructor, so it may be null
		// for XML-built contexts.
		if (doc == null || actionContext == null) throw new IllegalArgumentException();
		this.ixnActionContext = actionContext;
		// The node-name check runs before any attribute is read, so an element of the wrong kind
		// fails with an unchecked exception.
		if (!UpsUaXmlNamespace.elementHasCommonAttrs(doc.getNodeNameIndex(elm))) throw new RuntimeException();
		this.editable = getIsEditableFromWidgetElement(doc, elm);
		final String fieldPathAttrVal = doc.getAttributeValue(elm, UpsUaXmlNamespace.COMMON_ATTR_INDEX_FIELD_PATH);
		// A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
		// constructor; an absent attribute gives -1.
		this.fieldPath = fieldPathAttrVal != null ? Integer.parseInt(fieldPathAttrVal) : -1;
		this.uiNodeId = doc.getAttributeValue(elm, UpsUaXmlNamespace.COMMON_ATTR_INDEX_NODE_ID);
		this.label = doc.getAttributeValue(elm, UpsUaXmlNamespace.COMMON_ATTR_INDEX_LABEL);
		this.defaultValue = doc.getAttributeValue(elm, UpsUaXmlNamespace.COMMON_ATTR_INDEX_DEFAULT);
		this.isOptional = doc.getBooleanAttrValue(elm, UpsUaXmlNamespace.COMMON_ATTR_INDEX_OPTIONAL, false);
		final int behId = XmlUtil.getFirstChildElement(doc, elm, "behaviors");
		// behId is passed on as returned, without checking whether a behaviors child was found.
		final IxnFrameUpUaAction.WithoutWidget[] actionsWithoutWidgets = ActionFactory.createActions(doc, behId, actionContext);
		final String paramsLengthValue = doc.getAttributeValue(elm, UpsUaXmlNamespace.COMMON_ATTR_INDEX_LENGTH);
		// For example, length="20" gives 20 and an absent attribute gives -1; a non-numeric value
		// throws, as with the field path.
		this.paramsLength = paramsLengthValue != null ? Integer.parseInt(paramsLengthValue) : DEFAULT_PARAMS_LENGTH;
		this.parentContainer = parentContainer;
		// The new WidgetAdapterProvider starts without an adapter and gets one only through
		// setWidgetAdapter.
		this.contextActionProvider = new ContextActionProviderImpl(new WidgetAdapterProvider(), actionsWithoutWidgets);
		final int iactiveFieldEl = XmlUtil.getFirstChildElement(doc, elm, "interactiveField");
		// The same -1 test is used by getIsInteractiveWidgetElement, so the two agree on whether a
		// widget is interactive.
		if (iactiveFieldEl != -1) {
			final String postBackMechanism = doc.getAttributeValue(iactiveFieldEl, 
					UpsUaXmlNamespace.IA_INTERACTIVE_FIELD_POSTBACK_MECHANISM_ID);
			final int fieldIdFieldPath = XmlUtil.getIntAttribute(doc, iactiveFieldEl, 
					UpsUaXmlNamespace.IA_INTERACTIVE_FIELD_FIELD_ID_FIELD_PATH, -1);
			final boolean editTriggersPostback = XmlUtil.getBoolAttribute(doc, iactiveFieldEl, UpsUaXmlNamespace.IA_INTERACTIVE_FIELD_EDIT_TRIGGERS_POST_BACK);
			final int allowedValsFieldPath = XmlUtil.getIntAttribute(
                    doc, iactiveFieldEl, UpsUaXmlNamespace.IA_INTERACTIVE_FIELD_ALLOWED_VALS_FIELD_PATH, -1);
			final int enablementFieldPath = XmlUtil.getIntAttribute(
					doc, iactiveFieldEl, UpsUaXmlNamespace.IA_INTERACTIVE_FIELD_ENABLEMENT_FIELD_PATH, -1);
			
			// Each field-path attribute that is absent is passed as -1.
			this.interactiveFieldSpecIfAny = new UaInteractiveFieldSpec(
					postBackMechanism, allowedValsFieldPath, enablementFieldPath, fieldIdFieldPath, editTriggersPostback);
		}
		else {
			this.interactiveFieldSpecIfAny = null;
		}
		
		this.kpiPriorityIfAny = doc.getIntAttrValue(elm, UpsUaXmlNamespace.COMMON_ATTR_INDEX_KPI_PRIORITY, -1);
		this.severityValueFieldPath = doc.getIntAttrValue(elm, UpsUaXmlNamespace.COMMON_ATTR_INDEX_SEVERITY_FIELD_PATH, -1);
		
		final int fmtSpecEl = XmlUtil.getFirstChildElement(doc, elm, "formatSpec");
		// The format spec is deserialized once, here, and getFormatSpecIfAny returns that same
		// object.
		this.uiFormatSpecIfAny = fmtSpecEl != -1 ? new UaFormatSpecDeserializerImpl(doc, fmtSpecEl).deserialize() : null;
	}
	
	/**
	 * For widgets that aren't parsed from XML thus don't have attributes.
	 * @throws IllegalArgumentException if <code>parentContainer</code> or <code>actionContext</code> is null.
	 */
	public CreationContext(String label, Action.IxnContext actionContext, Toolkit.Container parentContainer) {
		super();
		if (parentContainer == null || actionContext == null) throw new IllegalArgumentException();
		this.label = label;
		this.ixnActionContext = actionContext;
		this.parentContainer = parentContainer;
		this.editable = false;
		this.uiNodeId = null;
		this.defaultValue = null;
		this.isOptional = false;
		this.fieldPath = -1;
		this.paramsLength = DEFAULT_PARAMS_LENGTH;
		// A null actions array stands for "no behaviors"; createNoopActions also accepts null and
		// returns an empty array for it.
		this.contextActionProvider = new ContextActionProviderImpl(new WidgetAdapterProvider(), null);
		this.interactiveFieldSpecIfAny = null;
		this.kpiPriorityIfAny = -1;
		this.severityValueFieldPath = -1;
		this.uiFormatSpecIfAny = null;
	}
	
	public final String getDefaultValueAsString() {
		return defaultValue;
	}
	
	public final boolean getIsOptional() {
		return isOptional;
	}
	
	public final String getUiNodeId() {
		return uiNodeId;
	}
	public final String getLabel() {
		return label;
	}
	public final boolean getIsEditable() {
		return editable;
	}

	public final int getFieldPath() {
		return fieldPath;
	}

	public final NativeActionCallback getContextActionProvider() {
		return contextActionProvider;
	}
	
	public final int getParamsLength() {
		return paramsLength;
	}

	/**
	 * Read through the interaction context on every call rather than stored.
	 */
	public final Action.Context getActionContext() {
		return ixnActionContext.getActionContext();
	}
	
	public final Action.IxnContext getIxnActionContext() {
		return ixnActionContext;
	}

	public final Toolkit.Container getParentContainer() {
		return parentContainer;
	}

	public UaInteractiveFieldSpec getInteractiveFieldSpecIfAny() {
		return interactiveFieldSpecIfAny;
	}

	public final IxnFrameUpUaAction.WithoutWidget[] getActionsWithoutWidgets() {
		return contextActionProvider.getActionsWithoutWidgets();
	}
	public final boolean getHasActions() {
		return contextActionProvider.getHasActions();
	}
	public final int getKpiPriorityIfAny() {
		return kpiPriorityIfAny;
	}

	public final int getSeverityFieldPathIfAny() {
		return severityValueFieldPath;
	}

	/**
	 * @see Toolkit.SimpleWidgetSpec#getFormatSpecIfAny()
	 */
	public final UiFieldFormatSpec getFormatSpecIfAny() {
		return uiFormatSpecIfAny;
	}

	/**
	 * Stores the adapter in the provider shared with the action provider;
	 * getInputReadingActionIfAny in IntWidgetCreationParams reads it back through
	 * getWidgetAdapterIfSet.
	 */
	public final void setWidgetAdapter(WidgetAdapter widgetAdapter) {
		this.contextActionProvider.getWidgetAdapterProvider().setWidgetAdapter(widgetAdapter);
	}

	public static final boolean getIsEditableFromWidgetElement(Document doc, int widgetElement) {
    	// Only the exact string "true" counts, so "TRUE", "yes" or an absent attribute all give
    	// false.
    	return "true".equals(doc.getAttributeValue(widgetElement, UpsUaXmlNamespace.COMMON_ATTR_INDEX_EDITABLE));
    }
	
	public static final boolean getIsInteractiveWidgetElement(Document doc, int widgetElement) {
    	return XmlUtil.getFirstChildElement(doc, widgetElement, "interactiveField") != -1;
    }
	
	// ===============================================================
	
	protected final WidgetAdapterProvider getWidgetAdapterProvider() {
		return this.contextActionProvider.getWidgetAdapterProvider();
	}
	
	/**
	 * A null input gives an empty array; otherwise there is one NoopAction per entry, in the same
	 * order, each keeping only that entry's label.
	 */
	protected static final CreationContext.NoopAction[] createNoopActions(IxnFrameUpUaAction.WithoutWidget[] actionsWithoutWidgets) {
		final NoopAction[] actions;
		if (actionsWithoutWidgets == null) {
			actions = new NoopAction[0];
		}
		else {
			actions = new NoopAction[actionsWithoutWidgets.length];
			for (int i = 0; i < actionsWithoutWidgets.length; i++) {
				actions[i] = new NoopAction(actionsWithoutWidgets[i]);
			}
		}
		return actions;
	}
	
	// ===============================================================
	
	protected static final class NoopAction extends AbstractUpUaAction {
		protected NoopAction(IxnFrameUpUaAction.WithoutWidget actionWithoutWidget) {
			super(actionWithoutWidget.getLabel());
		}
		/**
		 * @see Action#execute()
		 */
		public void execute() {
			Log.error(
					new StringBuffer("Attempt to execute action (").append(super.getLabel())
					.append(") before initializing")
					.append(" context params with widget adapter.")
					.toString()
			);
		}
	}
	
	// ===============================================================

	public int getDefaultValueAsInt() {
		final String defaultValueAsString = getDefaultValueAsString();
		if (defaultValueAsString != null) {
			try {
				// For example, "42" returns 42, while "abc" is logged and falls through to 0.
				return Integer.parseInt(defaultValueAsString);
			}
			catch (Exception e) { 
				Log.error(
						new StringBuffer("Unable to parse default value (").append(defaultValueAsString)
							.append(") as number.").toString(), e);
			}
		}
		// Zero is thus returned for a real default of 0, for an absent default and for an
		// unparsable one alike.
		return 0;
	}
	
	/**
	 * Returns null when the special IO type attribute is absent or fromStringIfAny yields null; in
	 * those cases no platform call is made. Otherwise the result comes from the platform
	 * singleton's special-input-type reading action factory.
	 */
	protected IxnFrameUpUaAction.WithoutWidget getSpecialInputReadingActionIfAny(
			Document doc, final int widgetElm, final Action.IxnContext ixnContext) {
		IxnFrameUpUaAction.WithoutWidget action = null;
		final String specialIoTypeStrIfAny = doc.getAttributeValue(widgetElm, UpsUaXmlNamespace.COMMON_ATTR_INDEX_SPECIAL_IO_TYPE);
		SpecialIoTypeModel specialIoTypeModelIfAny = null;
		if (specialIoTypeStrIfAny != null) specialIoTypeModelIfAny = SpecialIoTypeModel.fromStringIfAny(specialIoTypeStrIfAny);
		if (specialIoTypeModelIfAny != null) {
			action = Platform
				.getInstance()
				.getSpecialInputTypeReadingActionFactory()
				.createSpecialInputTypeReadingActionIfAny(specialIoTypeModelIfAny, ixnContext)
			;
		}
		return action;
	}
	
}
