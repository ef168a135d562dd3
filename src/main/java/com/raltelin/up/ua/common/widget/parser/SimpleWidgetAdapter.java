package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.CallbackAction;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.parser.param.CreationContext;
import com.raltelin.up.ua.common.widget.parser.param.UaInteractiveFieldSpec;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;

/**
 * An abstract <code>WidgetAdapter</code> implementation that is used to adapt a single {@link Toolkit.Widget} object.
 * @see FrameWidgetAdapter
 */
public abstract class SimpleWidgetAdapter extends WidgetAdapter implements DataChangeListener {

    private final Toolkit.Widget simpleWidget;
    private final Action.IxnContext ixnActionContext;
    private final UaInteractiveFieldSpec interactiveFieldSpecIfAny;


    /**
     * Constructor.
     *
     * @param simpleWidget The widget to adapt.
     * @param context Context used to pass various known values/overrides while creating adapters.
     * @param enclosingFrame The enclosing frame.
     */
    public SimpleWidgetAdapter(Toolkit.Widget simpleWidget, CreationContext context, FrameWidgetAdapter enclosingFrame) {
        super(simpleWidget, context, enclosingFrame);
        this.simpleWidget = simpleWidget;
        this.ixnActionContext = context.getIxnActionContext();
        this.interactiveFieldSpecIfAny = context.getInteractiveFieldSpecIfAny();

        // Widget edits reach dataChanged through this registration, which pushes the new value
        // into ixData.
        simpleWidget.setDataChangedListener(this);
    }

    /**
     * Retrieves the data represented by this widget in string format.
     *
     * @return The data represented by this widget.
     */
    public String getData() {
        return getDataAsString();
    }

    /**
     * Associates the given string value with this widget. Updates the ixData associated with this widget.
     *
     * @param newFieldValueAsString The value to associate this widget with.
     */
    public final void setData(String newFieldValueAsString) {
        // The value is stored in ixData before the widget is updated, so a dataChanged fired by
        // setDataFromString reads the same value already stored.
        FieldValueKey valueKey = createFieldValueKey();
        ixData.setValue(valueKey, newFieldValueAsString);
        setDataFromString(newFieldValueAsString);
    }

    /**
     * Populates this widget from the given {@link IxData}, storing the value used back into the data
     * when none was present.
     *
     * @param ixnData The {@link IxData} object that holds data for the UI.
     * @param pathParams Specifies which instance of the independent data values we will use.
     * @param isReturningFromBackAction Whether the widget's current data is kept when the data holds
     * no value for this field.
     */
    @Override
    public void populateDataForSubtype(final IxData ixnData,
            final FieldPathParams pathParams,
            final boolean isReturningFromBackAction) {

        this.ixData = ixnData;
        this.fieldPathParams = pathParams;
        // -1 means no truncation. Otherwise only the first paramsLength path params are used to
        // build this field's key.
        if (this.paramsLength != -1) {
            this.fieldPathParams = this.fieldPathParams.truncateToLength(paramsLength);
        }
        String fieldValueIfAny = null;
        String valueToPopulate = null;
        // A widget with no field path still gets setDataFromString, with null.
        if (hasFieldPath()) {
            FieldValueKey fldKey = createFieldValueKey();
            fieldValueIfAny = (String) ixnData.lookup(fldKey);
            // Precedence: a stored value wins, then the widget's current data when returning from
            // a back action, then the interpreted default.
            if (fieldValueIfAny != null) {
                valueToPopulate = fieldValueIfAny;
            } else if (isReturningFromBackAction) {
                valueToPopulate = this.getData();
            } else {
                valueToPopulate = interpretDefaultValue(this.getDefaultValueIfAny());
            }
            // The chosen value is written back only when nothing was stored, so later lookups and
            // dataChanged compare against what is shown.
            if (fieldValueIfAny == null) {
                ixnData.setValue(fldKey, valueToPopulate);
            }
        }
        this.setDataFromString(valueToPopulate);

        if (interactiveFieldSpecIfAny != null) {
            int enablementFieldPath = interactiveFieldSpecIfAny.getEnablementFieldPathIfAny();
            if (enablementFieldPath > -1) {
                // A missing value leaves the widget enabled. Any other value enables it only if it
                // equals the string "true". A Boolean.TRUE object would therefore disable it.
                Object enablement = ixData.lookup(new FieldValueKey(enablementFieldPath, fieldPathParams));
                // Enablement is applied only to Toolkit.SimpleWidget instances. Other widget kinds
                // ignore the enablement field.
                if (simpleWidget instanceof Toolkit.SimpleWidget) {
                    ((Toolkit.SimpleWidget) simpleWidget).setEnablement((enablement == null) ? true :
                            "true".equals(enablement));
                }
            }
        }

        // Visibility follows the stored value, not valueToPopulate. An optional read-only field is
        // hidden when its value is null or empty, even if a default or back-restored value was
        // shown.
        if (this.getIsOptional() && !this.getIsEditable()) {
            setVisibleAndCatch((!ObjectUtil.isNullOrEmpty(fieldValueIfAny)));
        }
    }

    /**
     * Accepts the visitor. Note that no traversal is included in this call and must
     * be implemented in the subclass.
     */
    @Override
    public void accept(final WidgetAdapterVisitor visitor) {
        visitor.visitSimple(this);
    }

    /**
     * Accessor for the specification for optional interactive field handling (on form fields).
     *
     * @return The specification for interactive field handling or <code>null</code> if none
     * was provided.
     */
    public final UaInteractiveFieldSpec getInteractiveFieldSpecIfAny() {
        return this.interactiveFieldSpecIfAny;
    }

    /**
     * Accessor for the current update sequence number for this interactive field.
     *
     * @return The current updated sequence number or -1 if none.
     */
    public final int getUpdateSeqNumForInteractiveFieldIfAny() {
        // Returns -1 before populateDataForSubtype has set ixData, or for an unbound widget.
        // dataChanged relies on this so the first sequence number becomes 0.
        return (this.ixData == null || !hasFieldPath()) ? -1 :
                this.ixData.getUpdateSeqNumberIfAny(createFieldValueKey());
    }

    /**
     * Sets whether this widget is included in the input.
     *
     * @param selectionState <code>true</code> if the widget should be included.
     */
    public void setIncludeInInput(final boolean selectionState) {
        // If this widget is selected, its data is copied to the Ix data object under its field path.
        // If it is not selected the corresponding field in the Ix data is set to null.
        setVisibleAndCatch(selectionState);

        // Deselecting stores null under this field's key. Reselecting copies the widget's current
        // data back.
        if (hasFieldPath() && ixData != null) {
            String dataVal = selectionState ? this.getData() : null;
            ixData.setValue(createFieldValueKey(), dataVal);
        }
    }

    /**
     * Returns a representation that contains information useful for debugging.
     *
     * @param indentBy The amount to indent the output.
     * @return The debug string
     */
    @Override
    public String toDebugString(final int indentBy) {
        return toDebugStringDefault(indentBy);
    }

    /**
     * Sets the widget to visible. This method catches exceptions so that they are not considered
     * fatal.
     * @param isVisible Whether things should be visible or not.
     */
    private final void setVisibleAndCatch(final boolean isVisible) {
        // Visibility failures are logged instead of thrown, so population and selection continue.
        try {
            simpleWidget.setIsVisible(isVisible);
        } catch (Exception ex) {
            Log.warn("Exception setting widget visibility.", ex);
        }
    }

    /**
     * Informs the <code>WidgetAdapter</code> that data for its corresponding widget
     * has changed.
     *
     * Note that this call is final and is only meant to hold logic common to all
     * subtypes.
     */
    @Override
    public final void dataChanged() {
        // Ensure there is data to edit and a field binding
        if (!hasFieldPath() || this.ixData == null) {
            // This can happen for edits that arrive before populateDataForSubtype has run.
            Log.warn("No ixn data or field path when editing input field.");
            return;
        }

        String ixdValue = this.getData();

        // Push it to the data map
        FieldValueKey key = createFieldValueKey();
        // setValue returns the previous value. A sequence bump or postback happens only when the
        // value actually changed.
        String oldValue = this.ixData.setValue(key, ixdValue);
        if (!ObjectUtil.refEquals(ixdValue, oldValue)) {
            if (interactiveFieldSpecIfAny != null) { // we have an enhanced form field
                // Set the sequence to differentiate this change from previous ones
                int seqNum = getUpdateSeqNumForInteractiveFieldIfAny() + 1;
                this.ixData.setSeqNumberAny(key, seqNum);

                // Send off the data to the back end
                if (interactiveFieldSpecIfAny.getIsEditTriggersPostBack()) {
                    try {
                        CallbackAction cbAction =
                            CallbackAction.createPostbackOnlyAction(ixnActionContext);
                        cbAction.executeOnWidgetAdapter(this);
                    } catch (Exception ex) {
                        // The new value stays stored in ixData even when the postback fails. The
                        // user is alerted instead of the error propagating.
                        Log.error("Unexpected error creating post back.", ex);
                        ixnActionContext.getActionContext().showAlert("Could not send data to server.",
                                2);
                    }
                }
            }
        }
    }

    /**
     * Assumes the responsibility of getting data represented by this widget as a
     * string.
     *
     * @return The data represented by this widget.
     */
    protected abstract String getDataAsString();

    /**
     * Assumes the responsibility of setting data represented by this widget.
     * Note that implementations should convert the string as necessary for displaying according
     * to widget type and traits.
     *
     * @param ixDataAsString The raw data from ixData.
     */
    protected abstract void setDataFromString(final String ixDataAsString);

    /**
     * Assumes responsibility of setting this widget's enablement.
     *
     * @param isEnabled <code>true</code> if the widget should be enabled.
     */
    public abstract void setEnablement(final boolean isEnabled);

    /**
     * Transform the given default value into a form suitable for populating
     * the input.
     *
     * @param defaultValue The default value to interpret.
     * @return A new instance interpreted as per previously implied default interpretations.
     */
    protected abstract String interpretDefaultValue(final String defaultValue);

    /**
     * Creates the {@link FieldValueKey} for this adapter
     * @return The field value key
     */
    private FieldValueKey createFieldValueKey() {
        // Uses the current fieldPathParams, so keys built before and after populateDataForSubtype
        // can differ.
        return new FieldValueKey(this.fieldPath, this.fieldPathParams);
    }

}
