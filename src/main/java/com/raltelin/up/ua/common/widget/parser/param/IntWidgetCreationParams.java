/*
 * Adds numeric limits, a character limit and an optional special input reading action to the
 * common widget parsing.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class IntWidgetCreationParams extends CreationContext implements Toolkit.IntWidgetSpec {
	
	private final long minValue, maxValue;
	private final int maxChars;
	private final IxnFrameUpUaAction.WithoutWidget inputReadingActionIfAny;
	
	public IntWidgetCreationParams(Document doc, int elm, Action.IxnContext actionContext, Toolkit.Container parentContainer) {
		super(doc, elm, actionContext, parentContainer);
		// Absent bounds give the full long range, and an absent character limit gives 255.
		this.minValue = doc.getLongAttrValue(elm, UpsUaXmlNamespace.INDEX_ATTR_INT_BOX_MIN_VALUE, Long.MIN_VALUE);
		this.maxValue = doc.getLongAttrValue(elm, UpsUaXmlNamespace.INDEX_ATTR_INT_BOX_MAX_VALUE, Long.MAX_VALUE);
		this.maxChars = doc.getIntAttrValue(elm, UpsUaXmlNamespace.INDEX_ATTR_INT_BOX_MAX_CHARS, 255);
		// Resolved once at construction from the special IO type attribute; it may be null.
		this.inputReadingActionIfAny = super.getSpecialInputReadingActionIfAny(doc, elm, actionContext);
	}
	
	public long getMinValue() {
		return minValue;
	}
	public long getMaxValue() {
		return maxValue;
	}
	public int getMaxChars() {
		return maxChars;
	}
	public int getDefaultValue() {
		return super.getDefaultValueAsInt();
	}
	public boolean getIsInteractive() {
		// True exactly when the element had an interactiveField child.
		return super.getInteractiveFieldSpecIfAny() != null;
	}

	public Action getInputReadingActionIfAny() {
		// Each call creates a new Action bound to the adapter the provider holds at that moment,
		// so calling this before setWidgetAdapter gives an action without the widget's adapter.
		return inputReadingActionIfAny == null 
			? null 
			: inputReadingActionIfAny.createAction(super.getWidgetAdapterProvider().getWidgetAdapterIfSet());
	}
	
}
