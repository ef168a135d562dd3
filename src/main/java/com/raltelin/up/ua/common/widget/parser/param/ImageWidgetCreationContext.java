/*
 * Marks a widget spec as an image widget and adds nothing to the common settings.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class ImageWidgetCreationContext extends CreationContext implements Toolkit.ImageWidgetSpec {
	
	public ImageWidgetCreationContext(Document doc, int elm, Action.IxnContext actionContext, Toolkit.Container parentContainer) {
		super(doc, elm, actionContext, parentContainer);
	}
	
	
}
