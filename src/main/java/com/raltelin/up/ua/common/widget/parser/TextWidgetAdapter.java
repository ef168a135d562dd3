package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.ActionFactory;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.util.UaFieldFixedFormatter;
import com.raltelin.up.ua.common.util.UaTextFilter;
import com.raltelin.up.ua.common.widget.parser.param.CreationContext;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.up.uit.api.UiFieldFormatter;

/**
 * A <code>WidgetAdapter</code> implementation for {@link Toolkit.Text} widget. Provides methods to get and set data
 * from adapted widget.
 */
public final class TextWidgetAdapter extends SimpleWidgetAdapter {

    private final Toolkit.Text textWidget;
    private UiFieldFormatter formatterIfAny;
    private String unformattedValue;
    private final Action.Context actionContext;


    TextWidgetAdapter(final Toolkit.Text delegate, CreationContext creationContext, FrameWidgetAdapter enclosingFrame) {
        super(delegate, creationContext, enclosingFrame);
        textWidget = delegate;
        this.actionContext = creationContext.getActionContext();
        // A formatter is built only for read-only fields that have a format spec. Editable fields
        // show and return the raw text.
        formatterIfAny = creationContext.getFormatSpecIfAny() == null || creationContext.getIsEditable() ? null :
            new UiFieldFormatter(creationContext.getFormatSpecIfAny(), new UaFieldFixedFormatter());
        // When a formatter is present, getDataAsString returns this field instead of the widget
        // text. The constructors and setDataFromString assign it.
        unformattedValue = creationContext.getDefaultValueAsString();
    }

    /**
     * Constructor. Uses the specified <code>fieldFormatSpecOverrideIfAny</code> if the
     * context does not provide any field formatter specification information.
     *
     * @param delegate The delegate instance representing the widget.
     * @param creationContext Context used to pass various known values/overrides while creating adapters.
     * @param enclosingFrame The enclosing frame.
     * @param fieldFormatSpecOverrideIfAny Override specification for field formatting.
     */
    public TextWidgetAdapter(final Toolkit.Text delegate, CreationContext creationContext, FrameWidgetAdapter enclosingFrame,
            UiFieldFormatSpec fieldFormatSpecOverrideIfAny) {
        super(delegate, creationContext, enclosingFrame);
        textWidget = delegate;
        this.actionContext = creationContext.getActionContext();
        // For editable fields, or when the context has no spec, the override is used. Unlike the
        // other constructor, a formatter is always created here, even for editable fields.
        UiFieldFormatSpec formatterSpec = creationContext.getFormatSpecIfAny() == null || creationContext.getIsEditable() ?
                fieldFormatSpecOverrideIfAny : creationContext.getFormatSpecIfAny();
        formatterIfAny =  new UiFieldFormatter(formatterSpec, new UaFieldFixedFormatter());
        unformattedValue = creationContext.getDefaultValueAsString();
    }

    /**
     * {@inheritDoc WidgetAdapter#handleBackGesture()}
     */
    @Override
    public boolean handleBackGesture() {
        return false;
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
        textWidget.setEnablement(isEnabled);
    }

    /**
     * {@inheritDoc SimpleWidgetAdapter#getDataAsString()}
     */
    @Override
    protected String getDataAsString() {
        // Formatted display text is not parsed back; the unformatted value is returned instead.
        return formatterIfAny == null ? textWidget.getText() : unformattedValue;
    }

    /**
     * {@inheritDoc SimpleWidgetAdapter#setDataFromString(String)}
     */
    @Override
    protected void setDataFromString(final String ixDataAsString) {
        // Only the displayed text is formatted. unformattedValue keeps the raw data.
        unformattedValue = ixDataAsString;
        String displayText = formatterIfAny == null ? ixDataAsString : formatterIfAny.format(ixDataAsString);
        textWidget.setText(displayText);
    }

    /**
     * {@inheritDoc WidgetAdapter#getHasDynamicActions()}
     */
    @Override
    protected boolean getHasDynamicActions() {
        // Special actions are derived from the data value, not from the formatted display text.
        return ActionFactory.hasSpecialAction(getDataAsString());
    }

    /**
     * {@inheritDoc WidgetAdapter#addDynamicActionsToList(UaMenuActionList, Toolkit.Widget)}
     */
    @Override
    protected void addDynamicActionsToList(UaMenuActionList actionList, Toolkit.Widget widgetWithFocus) {
        ActionFactory.addSpecialActionIfAny(getDataAsString(), this, actionContext, actionList);
    }

    /**
     * TextInputWidgetAdapter shows filterValue output and stores reverseFilterValue output. For a
     * value to round-trip, reverseFilterValue(filterValue(x)) must give back x.
     */
    interface TextDataFilter extends UaTextFilter {
        /**
         * Reverses the filtering applied to a value
         * @param value The value to reverse-filter
         * @return The unfiltered data
         */
        String reverseFilterValue(String value);
    }
}
