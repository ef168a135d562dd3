package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.parser.param.CreationContext;

/**
 * A <code>WidgetAdapter</code> implementation for {@link Toolkit.Text} input widget. Provides methods to get and set data
 * from adapted widget.
 */
public final class TextInputWidgetAdapter extends InputWidgetAdapter {

    private final Toolkit.Text textWidget;
    private final String validationRegexIfAny;
    private final TextWidgetAdapter.TextDataFilter dataFilterIfAny;

    TextInputWidgetAdapter(final Toolkit.Text delegate, final CreationContext context, String validationRegexIfAny,
            FrameWidgetAdapter enclosingFrame, TextWidgetAdapter.TextDataFilter dataFilterIfAny) {
        super(delegate, context, enclosingFrame);
        this.textWidget = delegate;
        this.validationRegexIfAny = validationRegexIfAny;
        this.dataFilterIfAny = dataFilterIfAny;
    }

    /**
     * {@inheritDoc WidgetAdapter#handleBackGesture()}
     */
    @Override
    public boolean handleBackGesture() {
        // Always false; this adapter takes no action on the back gesture.
        return false;
    }

    public String getValidationRegexIfAny() {
        return this.validationRegexIfAny;
    }

    /**
     * Process the default value for an input field.
     *
     * @param defaultValue The default value to interpret.
     * @return A new instance interpreted as per previously implied default interpretations.
     */
    @Override
    public String interpretDefaultValue(String defaultValue) {
        return ObjectUtil.emptyForNullOrZero(defaultValue);
    }

    /**
     * {@inheritDoc SimpleWidgetAdapter#setEnablement(boolean)}
     */
    @Override
    public void setEnablement(final boolean isEnabled) {
        this.textWidget.setEnablement(isEnabled);
    }

    /**
     * {@inheritDoc SimpleWidgetAdapter#getDataAsString()}
     */
    @Override
    protected String getDataAsString() {
        String rawText = this.textWidget.getText();
        // Reverses the display filtering applied in setDataFromString, so ixData holds the
        // unfiltered value. If filterValue and reverseFilterValue are not inverses, every
        // dataChanged call would store a different value.
        if (dataFilterIfAny != null) {
            rawText = this.dataFilterIfAny.reverseFilterValue(rawText);
        }
        return rawText;
    }

    /**
     * {@inheritDoc SimpleWidgetAdapter#setDataFromString(String)}
     */
    @Override
    protected void setDataFromString(final String ixDataAsString) {
        String s = null;
        if (dataFilterIfAny == null) {
            s = ixDataAsString;
        } else {
            // A null value is passed to the filter as-is.
            s = this.dataFilterIfAny.filterValue(ixDataAsString);
        }
        this.textWidget.setText(s);
    }
}
