/*
 * Collects the value attribute of each item child, in document order, as the initial entries of an
 * enumeration widget. The default value is read as an int through the shared superclass parsing.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.xml.parser.Document;

import java.util.Vector;

public final class EnumWidgetCreationParams extends CreationContext implements Toolkit.EnumWidgetSpec {
	
	public static final String NO_SELECTION_STR = "(No Selection)";
	
	private final String[] items;
	
	public EnumWidgetCreationParams(Document doc, int elm, Action.IxnContext actionContext, Toolkit.Container parentContainer) {
		super(doc, elm, actionContext, parentContainer);
		final Vector itemNodes = XmlUtil.getChildElements(doc, elm, "item");
		final int numItems = itemNodes.size();
		this.items = new String[numItems];
			// Each element of itemNodes is an Integer holding an element id in doc.
			for (int i = 0; i < numItems; i++) {
				final Integer itemId = (Integer) itemNodes.elementAt(i);
				items[i] = doc.getAttributeValue(itemId, UpsUaXmlNamespace.INDEX_ATTR_ITEM_VALUE);
			}
			// Only the first entry is replaced with NO_SELECTION_STR when null or empty; empty
			// entries further down are kept as they are.
			if (numItems > 0 && ObjectUtil.isNullOrEmpty(items[0])) {
				items[0] = NO_SELECTION_STR;
			}
	}
	
	public String[] getInitialItems() {
		// Returns the internal array itself, so a caller's changes show up in later calls.
		return items;
	}

	public int getDefaultValue() {
		return super.getDefaultValueAsInt();
	}	
}
