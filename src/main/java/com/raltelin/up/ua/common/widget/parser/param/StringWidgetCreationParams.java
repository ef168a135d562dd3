/*
 * Reads a text-box element's attributes once, at construction, into final fields and serves them
 * through the Toolkit.StringWidgetSpec getters. When attributes are absent, the fallbacks passed
 * in are 65536 for the character limit, true for single-line and false for password. The
 * input-reading action is resolved here in a widget-independent form. It is bound to a widget only
 * when getInputReadingActionIfAny is called, using whatever adapter the inherited provider holds
 * at that moment.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class StringWidgetCreationParams extends CreationContext implements Toolkit.StringWidgetSpec
{
    private final int maxChars;
    private final boolean singleLine;
    private final String validationRegexIfAny;
    private final boolean isPassword;
    private final IxnFrameUpUaAction.WithoutWidget inputReadingActionIfAny;
    
    public StringWidgetCreationParams(Document d, int el, Action.IxnContext ixn, Toolkit.Container parent)
    {
        super(d, el, ixn, parent);
        this.maxChars = d.getIntAttrValue(el, UpsUaXmlNamespace.INDEX_ATTR_TEXT_BOX_MAX_CHARS, 65536);
        this.singleLine = d.getBooleanAttrValue(el, UpsUaXmlNamespace.IA_TEXT_BOX_SINGLE_LINE, true);
        this.validationRegexIfAny = d.getAttributeValue(el, UpsUaXmlNamespace.INDEX_ATTR_TEXT_BOX_REGEX);
        this.isPassword = d.getBooleanAttrValue(el, UpsUaXmlNamespace.IA_TEXT_BOX_IS_PASSWORD, false);
        // Only the widget-independent form is kept, because no widget adapter exists yet while the
        // params are being built.
        this.inputReadingActionIfAny = getSpecialInputReadingActionIfAny(d, el, ixn);
    }

    public int getMaxChars()
    {
        return this.maxChars;
    }

    public boolean getIsSingleLine()
    {
        return this.singleLine;
    }
    
    public String getValidationRegexIfAny()
    {
        return this.validationRegexIfAny;
    }
    
    /**
     * This is a constant; no XML attribute can turn it on.
     */
    public boolean getIsEmail()
    {
        return false;
    }

    public boolean getIsPassword()
    {
        return this.isPassword;
    }

    public String getDefaultValue()
    {
        return getDefaultValueAsString();
    }

    /**
     * Interactivity depends only on whether the inherited context produced an interactive field
     * spec.
     */
    public boolean getIsInteractive()
    {
        return super.getInteractiveFieldSpecIfAny() != null;
    }

    public boolean getIsDisableAutomaticInput()
    {
        return false;
    }

    public Action getInputReadingActionIfAny()
    {
        // Each call creates a new action bound to the provider's current adapter, so calling
        // before setWidgetAdapter has run passes null to createAction.
        return (this.inputReadingActionIfAny == null) ? null : this.inputReadingActionIfAny.createAction(getWidgetAdapterProvider().getWidgetAdapterIfSet());        
    }
}
