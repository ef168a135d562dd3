/*
 * Adds calendar settings to the common widget parsing: whether the widget includes a time of day,
 * and an optional default offset in minutes.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class DateWidgetCreationParams extends CreationContext implements Toolkit.DateWidgetSpec {
	
	private final boolean isDateTime;
	private final Integer defaultOffsetInMinutesIfAny;
	
	public DateWidgetCreationParams(Document doc, int elm, Action.IxnContext actionContext, Toolkit.Container parentContainer) {
		super(doc, elm, actionContext, parentContainer);
		final String timeUiNodeType = doc.getAttributeValue(elm, UpsUaXmlNamespace.IA_CALENDAR_TYPE);
		// Only "minute" or "hour" mark a date-time widget; any other value, or none, gives a
		// date-only widget.
		this.isDateTime = "minute".equals(timeUiNodeType) || "hour".equals(timeUiNodeType);
		final String defaultOffsetAttrIfAny = doc.getAttributeValue(elm, 
				UpsUaXmlNamespace.IA_CALENDAR_DEFAULT_OFFSET_IN_MINUTES);
		// A local is used so that the final field is assigned exactly once after every branch.
		Integer defaultOffsetInMinutesIfAny;
		if (defaultOffsetAttrIfAny != null) {
			try {
				// For example, "90" gives 90. "1.5" is logged as a warning and gives null rather
				// than failing construction, unlike the length attribute in the superclass.
				defaultOffsetInMinutesIfAny = Integer.valueOf(defaultOffsetAttrIfAny);
			} catch (NumberFormatException nfe) {
				Log.warn("Couldn't parse default offset (\"" + defaultOffsetAttrIfAny + "\").", nfe);
				defaultOffsetInMinutesIfAny = null;
			}
		} else {
			defaultOffsetInMinutesIfAny = null;
		}
		this.defaultOffsetInMinutesIfAny = defaultOffsetInMinutesIfAny; 
	}
	
	public boolean getIsDateTime() {
		return this.isDateTime;
	}

	/**
	 * @see Toolkit.DateWidgetSpec#getDefaultOffsetInMinutesIfAny()
	 */
	public Integer getDefaultOffsetInMinutesIfAny() {
		return this.defaultOffsetInMinutesIfAny;
	}
	
}
