/*
 * Base constructor logic shared by tabular widget params. The number of displayable columns is the
 * device's limit, capped by the declared column count. Either an explicit detailLink frame action
 * or a default RowDetailsAction is stored, never both, and getDetailOrRowDetailsAction relies on
 * exactly one being non-null. Actions from the tableActions child are wrapped in a provider that
 * shares this context's widget adapter provider. That provider can therefore reach the widget once
 * it is set later.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.ActionFactory;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.action.RowDetailsAction;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.ua.common.xml.parser.Document;

/**
 * Instance data and methods common to tabular widget creation params.
 */
public abstract class TabularWidgetCreationParams extends CreationContext implements Toolkit.WidgetSpec
{
    private final int numDisplayedColumns;
    private final IxnFrameUpUaAction.WithoutWidget detailLinkIfAny;
    private final RowDetailsAction rowDetailsActionIfAny;
    /**
     * This provider shares the context's widget adapter provider, so row actions can use an
     * adapter set after construction.
     */
    private final ContextActionProviderImpl actionProviderForTableRows;
    
    public TabularWidgetCreationParams(Document d, int el, Action.IxnContext ixn, Toolkit.Container parent)
    {
        super(d, el, ixn, parent);
        this.numDisplayedColumns = getNumDisplayedCols(d, el);
        int detailElId = XmlUtil.getFirstChildElement(d, el, "detailLink");
        // A missing detailLink child makes row details the fallback behaviour.
        if (detailElId != -1)
        {
            this.detailLinkIfAny = ActionFactory.createFrameLink(d, detailElId, ixn);
            this.rowDetailsActionIfAny = null;
        }
        else
        {
            this.detailLinkIfAny = null;
            this.rowDetailsActionIfAny = new RowDetailsAction(ixn);
        }
        int behaviorsForRowsElId = XmlUtil.getFirstChildElement(d, el, "tableActions");
        this.actionProviderForTableRows = new ContextActionProviderImpl(getWidgetAdapterProvider(), ActionFactory.createActions(d, behaviorsForRowsElId, ixn));
    }
    
    public final NativeActionCallback getActionProviderForRows()
    {
        return this.actionProviderForTableRows;
    }
    
    public final IxnFrameUpUaAction.WithoutWidget[] getActionsForRowsWithoutWidgets()
    {
        return this.actionProviderForTableRows.getActionsWithoutWidgets();
    }

    public final int getMaxNumDisplayedColumns()
    {
        return this.numDisplayedColumns;
    }

    public final IxnFrameUpUaAction.WithoutWidget getDetailOrRowDetailsAction()
    {
        return (this.detailLinkIfAny != null) ? this.detailLinkIfAny : this.rowDetailsActionIfAny;
    }

    /**
     * This depends only on the current device, not on any document. It treats the screen as
     * portrait when the content height exceeds the width, and also passes the tablet flag.
     */
    public static final int getDeviceMaxColumns()
    {
        Device device = Platform.getInstance().getDevice();
        int maxContentWidth = device.getMaxContentWidth();
        int maxContentHeight = device.getMaxContentHeight();
        return UaThemeAttrs.getMaxNumColumnsForWidth(maxContentWidth,
                (maxContentHeight > maxContentWidth), device.getIsTablet());
    }
    
    /**
     * Example: a device limit of 4 with 6 declared columns gives 4; with 2 declared columns it
     * gives 2; with no columns element it stays 4.
     */
    private int getNumDisplayedCols(Document d, int elId)
    {
        int deviceMaxCols = getDeviceMaxColumns();
        int totalNumCols = getTotalNumColumnsIfDefined(d, elId);
        if (totalNumCols >= 0)
        {
            deviceMaxCols = Math.min(deviceMaxCols, totalNumCols);
        }
        return deviceMaxCols;
    }

    private int getTotalNumColumnsIfDefined(Document d, int elId)
    {
        int colListElId = XmlUtil.getFirstChildElement(d, elId, "columns");
        // -1 marks a missing columns element, distinct from 0 for an empty list, so an empty list
        // caps the display at zero.
        return (colListElId != -1) ? XmlUtil.getChildElements(d, colListElId, "column").size() : -1; 
    }

}
