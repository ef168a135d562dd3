/*
 * Describes a checkbox read from an XML element, adding only a boolean default value to the shared
 * creation context.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class CheckboxWidgetCreationContext extends CreationContext implements Toolkit.BooleanWidgetSpec {
	public CheckboxWidgetCreationContext(Document doc, int xml_ID, Action.IxnContext actionContext,
			Toolkit.Container parentContainer) {
		super(doc, xml_ID, actionContext, parentContainer);
	}

	public boolean getDefaultValue() {
		// Only the exact string "true" gives true; null, "TRUE" or "1" all give false.
		return "true".equals(getDefaultValueAsString());
	}
}
