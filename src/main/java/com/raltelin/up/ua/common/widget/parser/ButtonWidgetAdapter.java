/*
 * Adapter pairing a toolkit button with the action and enablement provider taken from its creation
 * parameters. Running the default action executes that action and reports it handled; back
 * gestures are never handled. The button carries no data value, so setting data is used only to
 * refresh enablement from the provider.
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.parser.param.ButtonWidgetCreationParams;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;

/**
 * User Interactive Action push button.
 */
public final class ButtonWidgetAdapter extends InputWidgetAdapter {

    private final Toolkit.Button delegate;

    private final boolean isHandlesIxn;

    private final Action action;

    private final Action.EnablementProvider actionEnablementProvider;

    public ButtonWidgetAdapter(Toolkit.Button delegate,
                               ButtonWidgetCreationParams context,
                               FrameWidgetAdapter enclosingFrame) {
        super(delegate, context, enclosingFrame);
        this.delegate = delegate;
        this.action = context.getButtonAction();
        this.actionEnablementProvider = context.getActionEnablementProvider();
        this.isHandlesIxn = context.getHandlesIxn();
    }

    public void accept(WidgetAdapterVisitor visitor) {
        visitor.visitButton(this);
    }

    public boolean executeDefaultAction() {
        this.action.execute();
        // Returns true whatever the action does, as long as execute returns normally.
        return true;
    }

    public boolean handleBackGesture() {
        return false;
    }

    public Action getAction() {
        return this.action;
    }

    /**
     * Null because a button has no value of its own.
     */
    protected String getDataAsString() {
        return null;
    }

    /**
     * The incoming string is ignored; each call re-reads the provider and pushes its answer to the
     * button.
     */
    protected void setDataFromString(String dataAsString) {
        this.delegate.setEnablement(this.actionEnablementProvider.getIsActionEnabled());
    }

    public boolean getHandlesIxn() {
        return this.isHandlesIxn;
    }

    public void setEnablement(boolean isEnabled) {
        this.delegate.setEnablement(isEnabled);
    }

    public String interpretDefaultValue(String defaultValue) {
        return defaultValue;
    }
}
