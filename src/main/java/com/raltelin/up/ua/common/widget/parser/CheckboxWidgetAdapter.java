/*
 * Adapter mapping a toolkit checkbox to the strings "true" and "false".
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.parser.param.CreationContext;

public final class CheckboxWidgetAdapter extends InputWidgetAdapter {

    private final Toolkit.Checkbox nativeCheckbox;

    public CheckboxWidgetAdapter(Toolkit.Checkbox delegate,
                                 CreationContext context,
                                 FrameWidgetAdapter enclosingFrame) {
        super(delegate, context, enclosingFrame);
        this.nativeCheckbox = delegate;
    }

    public boolean getIsChecked() {
        // Reads through getData rather than the native checkbox, comparing the result to "true".
        return "true".equals(getData());
    }

    public boolean handleBackGesture() {
        return false;
    }

    public String interpretDefaultValue(String defaultValue) {
        return defaultValue;
    }

    public void setEnablement(boolean isEnabled) {
        this.nativeCheckbox.setEnablement(isEnabled);
    }

    protected String getDataAsString() {
        return this.nativeCheckbox.getIsChecked() ? "true" : "false";
    }

    protected void setDataFromString(String dataAsString) {
        // Only the exact string "true" checks the box; null, "TRUE" or any other text unchecks it.
        this.nativeCheckbox.setIsChecked("true".equals(dataAsString));
    }
}
