package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.util.StringMatcher;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.xml.parser.Document;

import java.util.Vector;

/**
 * Static helpers that build actions from parsed XML behavior elements and from plain strings such
 * as URLs, email addresses and phone numbers.
 */
public final class ActionFactory {
	/**
	 * Returns null, not an empty array, when behaviorsElement is -1 or has no children. Otherwise
	 * the array length equals the child count, and an entry is null where createAction does not
	 * recognize the child's element type.
	 */
	public static IxnFrameUpUaAction.WithoutWidget[] createActions(Document document, int behaviorsElement,
			Action.IxnContext actionContext) {
		IxnFrameUpUaAction.WithoutWidget[] actions = null;

		if ((document == null) || (actionContext == null)) {
			throw new IllegalArgumentException();
		}
		// -1 is the document's no-node value, the same one getFirstChild and getNextSibling return
		// when there is nothing more.
		if (behaviorsElement != -1) {
			final int numBehaviors = document.getNumberOfChildren(behaviorsElement);
			if (!(numBehaviors == 0)) {
				actions = new IxnFrameUpUaAction.WithoutWidget[numBehaviors];
				int i = 0;

				// For each behavior...
				int behaviorEl = document.getFirstChild(behaviorsElement);
				// Siblings are walked until -1; i is the array slot, so the chain length has to
				// match the child count reported above.
				while (behaviorEl != -1) {
					final IxnFrameUpUaAction.WithoutWidget action = createAction(document, behaviorEl, actionContext);
					actions[i] = action;
					behaviorEl = document.getNextSibling(behaviorEl);
					i++;
				}
			}
		}

		return actions;
	}

	/**
	 * Creates an UA action.
	 * @param document document containing node
	 * @param eId ID of node containing action
	 * @param actionContext actionContext in which action executes.
	 * @return the UA action, or null if the action type is invalid.
	 */
	public static IxnFrameUpUaAction.WithoutWidget createAction(Document document, int eId, Action.IxnContext actionContext) {
		// Dispatch is by element name index; only callback and frame link elements produce an
		// action, anything else is logged and yields null.
		final int actionType = document.getNodeNameIndex(eId);
		IxnFrameUpUaAction.WithoutWidget result = null;
		if (UpsUaXmlNamespace.NNI_CALLBACK == actionType) {
			result = createCallback(document, eId, actionContext);
		} else if (UpsUaXmlNamespace.NNI_FRAME_LINK == actionType) {
			result = createFrameLink(document, eId, actionContext);
		} else {
			Log.warn(new StringBuffer("Invalid action type: ").append(actionType).toString());
		}

		return result;
	}

	/**
	 * Creates a callback from an XML frame definition.
	 * @param document document containing node
	 * @param elementID ID of node within frame of the contemplated callback
	 * @return a callback within the specified element.
	 */
	private static final IxnFrameUpUaAction.WithoutWidget createCallback(Document document, int elementID, Action.IxnContext actionContext) {
		final boolean handlesIx = XmlUtil.getBoolAttribute(document, elementID,
				UpsUaXmlNamespace.IA_CALLBACK_HANDLES_INTERACTION);
		final boolean yieldsIxImmediately = XmlUtil.getBoolAttribute(document, elementID,
				UpsUaXmlNamespace.IA_CALLBACK_YIELDS_IX_IMMEDIATELY);
		final boolean updatesOriginIxImmediately = XmlUtil.getBoolAttribute(document,
				elementID,
				UpsUaXmlNamespace.IA_CALLBACK_UPDATES_ORIGIN_IX_IMMEDIATELY);
		final boolean sync = XmlUtil.getBoolAttribute(document,
				elementID,
				UpsUaXmlNamespace.INDEX_ATTR_CALLBACK_SYNCHRONOUS);
		final String payload = document.getAttributeValue(elementID, UpsUaXmlNamespace.INDEX_ATTR_CALLBACK_PAYLOAD);
		final String label = document.getAttributeValue(elementID, UpsUaXmlNamespace.INDEX_ATTR_CALLBACK_LABEL);
		final boolean includesPostBack = document.getBooleanAttrValue(elementID,
				UpsUaXmlNamespace.IA_CALLBACK_INCLUDES_POSTBACK);
		final int actionPriorityIfAny = document.getIntAttrValue(elementID,
				UpsUaXmlNamespace.IA_CALLBACK_ACTION_PRIORITY,
				Action.PRIORITY__NONE);
		String availabilityConditionStrIfAny = document.getAttributeValue(elementID,
				UpsUaXmlNamespace.IA_CALLBACK_AVAILABILITY_CONDITION);
		final String conditionalAvailPathStrIfAny = document.getAttributeValue(elementID,
				UpsUaXmlNamespace.IA_CALLBACK_CONDITONAL_PATH);
		// When both forms are present the composite condition wins and a warning is logged.
		if ((availabilityConditionStrIfAny != null) && (conditionalAvailPathStrIfAny != null)) {
			Log.warn(new StringBuffer("Both composite availability condition (\"")
					.append(availabilityConditionStrIfAny)
					.append("\") and single availability condition field path (\"")
					.append(conditionalAvailPathStrIfAny)
					.append("\") were found in callback element. ")
					.append("Choosing composite condition.").toString());
		}
		// Fall back to the single field path; if both are absent, parseFromStringIfAny receives
		// null.
		if (availabilityConditionStrIfAny == null) {
			availabilityConditionStrIfAny = conditionalAvailPathStrIfAny;
		}
		final CallbackAction.AvailabilityCondition availabilityConditionIfAny = CallbackAction.AvailabilityCondition.parseFromStringIfAny(availabilityConditionStrIfAny);
		final boolean requiresConfirmation = document.getBooleanAttrValue(elementID,
				UpsUaXmlNamespace.IA_CALLBACK_REQUIRES_CONFIRMATION);
		final String taskId = document.getAttributeValue(elementID, UpsUaXmlNamespace.INDEX_ATTR_CALLBACK_TASK);

		// Get any data source entries...
		int[] dataSourceFieldPathIds = null;
		// Only the first child of the callback element is read as the data source, and its dataKey
		// children give the field path ids in document order. With no child the ids array stays
		// null rather than empty.
		int dataSourceId = document.getFirstChild(elementID);
		if (dataSourceId != -1) {
			final Vector nodes = XmlUtil.getChildElements(document, dataSourceId, "dataKey");
			int numPaths = nodes.size();
			dataSourceFieldPathIds = new int[numPaths];
			for (int i=0; i<numPaths; i++) {
				final Integer dataSpecId = (Integer)nodes.elementAt(i);
				final String pathId = document.getAttributeValue(dataSpecId, UpsUaXmlNamespace.INDEX_ATTR_DATA_KEY_PATH);
				// Each path attribute must be a decimal integer; otherwise Integer.parseInt throws
				// NumberFormatException and no callback is created.
				dataSourceFieldPathIds[i] = Integer.parseInt(pathId);
			}
		}

		IxnFrameUpUaAction.WithoutWidget callback =
				new CallbackAction(taskId,
						handlesIx,
						sync,
						dataSourceFieldPathIds,
						payload,
						label,
						yieldsIxImmediately,
						updatesOriginIxImmediately,
						actionContext, true, includesPostBack, actionPriorityIfAny,
						availabilityConditionIfAny);
		// Confirmation is added by wrapping, so every other setting stays on the inner
		// CallbackAction.
		if (requiresConfirmation) {
			callback = new IxnFrameUpUaAction.WithoutWidgetRequiresConfirm(callback);
		}
		return callback;
	}

	/**
	 * Creates a frame link action from an XML frame definition.
	 * @param document document containing node
	 * @param eId ID of node containing the frame link
	 * @param actionContext actionContext in which action executes.
	 * @return the frame link action.
	 */
	public static final FrameLinkAction createFrameLink(Document document, int eId, Action.IxnContext actionContext) {
		return new FrameLinkAction(FrameLinkCreationParams.create(document, eId), actionContext);
	}
	
	/**
	 * Checks if any of the provided string values represents an URL, or Email, or Phone initiating action
	 * @param values Values being checked for representing an action 
	 * @return <code>true</code> if at least one of the values represents an action
	 */
	public static final boolean hasSpecialActions(String[] values) {
		// values must not be null, or this throws NullPointerException; null entries are passed on
		// to hasSpecialAction, which returns false for them.
		for (int i = 0; i < values.length; i++) {
			if (hasSpecialAction(values[i])) return true;
		}
		return false;
	}
	
	/**
	 * Adds actions for URLs, Emails, or Phones
	 * @param values Values be checked
	 * @param widgetAdapter Caller's widget adapter
	 * @param actionContext Current action context
	 * @param actionList List to add actions to
	 */
	public static final void addSpecialActions(String[] values, WidgetAdapter widgetAdapter, Action.Context actionContext, UaMenuActionList actionList) {
		if (values == null) return;
		for (int i = 0; i < values.length; i++) {
			addSpecialActionIfAny(values[i], widgetAdapter, actionContext, actionList);
		}
	}
	
	/**
	 * Checks if provided string represents a special Action (URL, Email, Phone)
	 * @param valueIfAny String to check
	 * @return <code>true</code> if the String represents an action
	 */
	public static final boolean hasSpecialAction(String valueIfAny) {
		// Values are trimmed first, so surrounding whitespace neither blocks a match nor reaches
		// the action. Phone numbers and URLs count only when the device can place calls or launch
		// a browser; email addresses count regardless.
		if (valueIfAny != null) {
			final String value = valueIfAny.trim();
			if (!ObjectUtil.isNullOrEmpty(value)) {
				final Device device = Platform.getInstance().getDevice();
				final boolean supportsPhoneCalls = device.getSupportsPhoneCalls();
				final boolean hasBrowser = device.getSupportsBrowserLaunch();
				if ((supportsPhoneCalls && StringMatcher.isPhoneNumber(value))
						|| (StringMatcher.isValidEmail(value))
						|| (hasBrowser && StringMatcher.isUrl(value))) return true;
			}
		}
		return false;
	}

	/**
	 * If a string represents an URL, or an email address, or a valid phone number
	 * it creates an action with that content and adds it into the action list.
	 * @param valueIfAny String which should be checked for representing an URL, or Email, or Phone
	 * @param widgetAdapter Caller's widget adapter
	 * @param actionContext Current action context
	 * @param actionList list of actions to add the newly created action, if any
	 */
	public static final void addSpecialActionIfAny(String valueIfAny, WidgetAdapter widgetAdapter, Action.Context actionContext, UaMenuActionList actionList) {
		if (valueIfAny != null) {
			final String value = valueIfAny.trim();
			if (!ObjectUtil.isNullOrEmpty(value)) {
				final Device device = Platform.getInstance().getDevice();
				final boolean supportsPhoneCalls = device.getSupportsPhoneCalls();
				final boolean hasBrowser = device.getSupportsBrowserLaunch();
				final IxnFrameUpUaAction.WithoutWidget newActionIfAny;
				// Checks run in the same order as in hasSpecialAction, so a value matching several
				// kinds becomes a phone call first, then email, then URL. At most one action is
				// added per value.
				if (supportsPhoneCalls && StringMatcher.isPhoneNumber(value)) {
					newActionIfAny = new PhoneCallAction(value, actionContext);
				} else if (StringMatcher.isValidEmail(value)) {
					newActionIfAny = new UaOpenEmailClientAction(value, "", actionContext);
				} else if (hasBrowser && StringMatcher.isUrl(value)) {
					newActionIfAny = new BrowserLaunchAction(value, actionContext);
				} else {
					newActionIfAny = null;
				}					
				if (newActionIfAny != null) {
					actionList.add(newActionIfAny.createAction(widgetAdapter));
				}
			}
		}		
	}
}
