/*
 * Adapter for a group of alternative child adapters, whose data value is the index of the selected
 * child as a decimal string. Only the selected child's native widget sits in the choices
 * container; changing the index clears the container and adds the new one. The index changes
 * either through setDataFromString or through the optional editable enum's change listener, which
 * also reports the change onward. Children arrive after construction through setChoices, so they
 * must be set before a non-negative index is applied.
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.parser.param.ChoiceWidgetCreationParams;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;

/**
 * A compound group of adapters.
 */
public final class ChoiceWidgetAdapter extends InputWidgetAdapter {

    /**
     * -1 means nothing selected; a new adapter shows no choice until an index is applied.
     */
    private int selectedChoiceIndex = -1;

    private WidgetAdapter[] choicesIfSet;

    private final Toolkit.Container containerForChoices;

    private final Toolkit.Enum enumIfEditable;

    public ChoiceWidgetAdapter(Toolkit.Container delegate,
                               Toolkit.Container containerForChoices,
                               Toolkit.Enum enumIfEditable,
                               ChoiceWidgetCreationParams context,
                               FrameWidgetAdapter enclosingFrame) {
        super(delegate, context, enclosingFrame);
        this.enumIfEditable = enumIfEditable;
        this.containerForChoices = containerForChoices;
        if (enumIfEditable != null) {
            enumIfEditable.setDataChangedListener(new EnumChangeListener());
        }
    }

    void setChoices(WidgetAdapter[] choices) {
        this.choicesIfSet = choices;
    }

    /** Either null or dependent on {@link #setData(String)}. */
    public WidgetAdapter getSelectedChoiceIfAny() {
        // Bounds-checks against the current child count, so an index set before setChoices, or
        // beyond the array, yields null rather than an exception.
        return ((this.selectedChoiceIndex < 0)
            || (this.selectedChoiceIndex >= getNumChoices()))
                ? null
                : getChoice(this.selectedChoiceIndex);
    }

    public int getNumChoices() {
        return (this.choicesIfSet != null)
            ? this.choicesIfSet.length
            : 0;
    }

    public WidgetAdapter getChoice(int index) {
        return this.choicesIfSet[index];
    }

    public void setEnablement(boolean isEnabled) {
        if (this.enumIfEditable != null) {
            this.enumIfEditable.setEnablement(isEnabled);
        }
    }

    public String interpretDefaultValue(String defaultValue) {
        return defaultValue;
    }

    /**
     * Populates this adapter's own data first, then passes the same arguments to every child, so
     * each alternative gets its data whether or not it is selected.
     */
    public void populateDataForSubtype(IxData ixData, FieldPathParams fieldPathParams, boolean isDynamicUpdate) {
        super.populateDataForSubtype(ixData, fieldPathParams, isDynamicUpdate);
        if (this.choicesIfSet != null) {
            for (int i = 0, numChoices = this.choicesIfSet.length; i < numChoices; i++) {
                WidgetAdapter widget = this.choicesIfSet[i];
                widget.populateDataForSubtype(ixData, fieldPathParams, isDynamicUpdate);
            }
        }
    }

    public final void accept(WidgetAdapterVisitor visitor) {
        visitor.visitChoice(this);
    }

    public boolean handleBackGesture() {
        return false;
    }

    public String toDebugString(int indentLevel) {

        StringBuffer b = new StringBuffer();
        b.append(toDebugStringDefault(indentLevel));

        for (int i = 0; i < this.choicesIfSet.length; i++) {
            b.append(this.choicesIfSet[i].toDebugString(indentLevel + 1));
        }

        return b.toString();
    }

    protected String getDataAsString() {
        return String.valueOf(this.selectedChoiceIndex);
    }

    protected void setDataFromString(String dataAsString) {

        // Null is read as index 0, selecting the first choice; non-numeric text throws
        // NumberFormatException from Integer.parseInt.
        int selectedIndex = (dataAsString != null)
            ? Integer.parseInt(dataAsString)
            : 0;

        // Keeps the editable selector showing the same index that updateSelectedChoice is about to
        // display.
        if (this.enumIfEditable != null) {
            this.enumIfEditable.setSelectedOptionIndex(selectedIndex);
        }

        updateSelectedChoice(selectedIndex);
    }

    private void updateSelectedChoice(int newIndex) {
        // Repeating the current index does nothing, so the container is not rebuilt; moving from
        // -1 to 2, for example, clears the container and adds child 2's native widget.
        if (newIndex != this.selectedChoiceIndex) {
            this.selectedChoiceIndex = newIndex;
            this.containerForChoices.clear();
            if (this.selectedChoiceIndex >= 0) {
                this.containerForChoices.addWidget(getWidgetForChoice(this.selectedChoiceIndex));
            }
        }
    }

    private Toolkit.Widget getWidgetForChoice(int index) {
        return this.choicesIfSet[index].getNativeWidget();
    }

    private final class EnumChangeListener implements DataChangeListener {

        private EnumChangeListener() {
            // Nothing.
        }

        /**
         * Reads the index the user picked, shows that child, then calls the outer adapter's
         * dataChanged so the new value is reported.
         */
        public void dataChanged() {
            if (ChoiceWidgetAdapter.this.enumIfEditable != null) {
                int newIndex = ChoiceWidgetAdapter.this.enumIfEditable.getSelectedOptionIndexIfAny();
                updateSelectedChoice(newIndex);
                ChoiceWidgetAdapter.this.dataChanged();
            }
        }
    }
}
