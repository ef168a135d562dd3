/*
 * Reads a choice widget's settings from its XML element: whether it is shown as tabs, and the
 * labels of the item children under its items child, in document order. Everything is read once in
 * the constructor, and the getters return it unchanged.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.xml.parser.Document;

import java.util.Vector;

public final class ChoiceWidgetCreationParams extends CreationContext implements Toolkit.ChoiceWidgetSpec {
	private final boolean tabStyle;
	private final int numChoices;
	private final String[] itemLabels;

    public ChoiceWidgetCreationParams(Document doc, int xml_ID, Action.IxnContext actionContext,
            Toolkit.Container parentContainer) {
        super(doc, xml_ID, actionContext, parentContainer);
        // Tab style is on only for the exact value "true".
        tabStyle = "true".equals(doc.getAttributeValue(xml_ID, UpsUaXmlNamespace.IA_CHOICE_USE_TAB_STYLE));

        int itemsSectionID = XmlUtil.getFirstChildElement(doc, xml_ID, "items");
        Vector items = XmlUtil.getChildElements(doc, itemsSectionID, "item");
        numChoices = items.size();
        itemLabels = new String[numChoices];
        for (int i = 0; i < numChoices; ++i) {
            Integer itemEl = (Integer) items.elementAt(i);
            // A missing label becomes an empty string, so every slot holds a non-null label.
            itemLabels[i] = ObjectUtil.emptyForNull(doc.getAttributeValue(itemEl, UpsUaXmlNamespace.IA_ITEM_LABEL));
        }
        // A first choice without a label is treated as the
        // "(No Selection)" entry
        if (numChoices > 0 && ObjectUtil.isNullOrEmpty(itemLabels[0])) {
            itemLabels[0] = "(No Selection)";
        }
    }

	public int getNumChoices() {
		return numChoices;
	}

	public String[] getItemLabels() {
		// Returns the internal array itself, so a caller's changes show in later calls.
		return itemLabels;
	}

	public boolean getIsTabStyle() {
		return tabStyle;
	}

	public int getDefaultValue() {
		String defaultValAsStr = getDefaultValueAsString();
		// With no default value the index is 0; "2" selects the third item, and a non-numeric
		// string makes parseInt throw NumberFormatException.
		return defaultValAsStr != null ? Integer.parseInt(defaultValAsStr) : 0;
	}
}
