/*
 * Adapts an enumeration field onto one of two native widgets, picked by constructor: a selectable
 * enum widget for read-write use, or a text widget for read-only display. Both go through the
 * WidgetWithData strategy, so setting, reading and enabling data look the same to the rest of the
 * adapter. The options array is shared state: the read-write strategy turns the native selected
 * index into an option string and back by looking it up there. When data is populated, options are
 * first replaced from the interaction data's allowed-values path, and only then does the
 * superclass step run.
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.parser.param.EnumWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.UaInteractiveFieldSpec;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;

/**
 * A widget adapter for an enumeration. Allows the enumeration values
 * to be set by the Interaction.
 */
public final class EnumWidgetAdapter extends InputWidgetAdapter {
    
	/**
	 * Option strings in display order; they start as the creation params' initial items and may be
	 * replaced during population, so this is not final.
	 */
	private String[] options;
    
    private final WidgetWithData widgetWithData;
    
	public EnumWidgetAdapter(
            final Toolkit.Enum hlEnumWidget,
            final EnumWidgetCreationParams creationParams,
			final FrameWidgetAdapter enclosingFrame) {
        super(hlEnumWidget, creationParams, enclosingFrame);
        this.options = creationParams.getInitialItems();
        // Read-write path: the value is held as a selected option index on the native enum widget.
        this.widgetWithData = new ForReadWrite(hlEnumWidget);
    }

	public EnumWidgetAdapter(
            final Toolkit.Text nativeTextWidget,
            final EnumWidgetCreationParams creationParams,
			final FrameWidgetAdapter enclosingFrame) {
        super(nativeTextWidget, creationParams, enclosingFrame);
        this.options = creationParams.getInitialItems();
        // Read-only path: the value is shown as plain text, but options are still kept so
        // interpretDefaultValue can map an index.
        this.widgetWithData = new ForReadOnly(nativeTextWidget);
    }

	/** {@inheritDoc} */
    public boolean handleBackGesture() {
        // Returning false leaves the back gesture unhandled by this widget.
        return false;
    }

	public void accept(final WidgetAdapterVisitor visitor) {
        visitor.visitSimple(this);
    }
    
	protected void setDataFromString(final String dataAsString) {
        widgetWithData.setData(dataAsString);
    }

	/** {@inheritDoc} */
	protected String getDataAsString() {
        return widgetWithData.getData();
	}

    public void setEnablement(final boolean isEnabled) {
        widgetWithData.setEnablement(isEnabled);
    }

    /**
     * @param defaultValue a string representation of the default index
     * @return the string value (from the initial set of options)
     * representing the default value.
     */
    public String interpretDefaultValue(final String defaultValue) {
        // Example: with options {"A","B","C"}, "2" yields "C". Either "5" or "x" throws inside the
        // try, which logs a warning and returns null. A null default returns null with no warning.
        String s = null;
        if (defaultValue != null) {
            try {
                final int selectedItemIndex = Integer.parseInt(defaultValue);
                s = options[selectedItemIndex];
            } catch (Exception e) {
                Log.warn("Unable to set default value" + " ("
                        + defaultValue + ").", e);
            }
        }
        return s;
    }

    /**
	 * @return the currently selected item in this menu.
	 */
	public String getSelectedItem() {
		return getData();
	}

    /**
     * @return whether a non-empty value is currently selected.
     */
    public boolean hasValidSelection() {
        // Null and empty both count as no selection; the read-write strategy reports "" for an
        // out-of-range index or the placeholder option.
        return !ObjectUtil.isNullOrEmpty(getData()); 
    }

    /** {@inheritDoc} */
    public void populateDataForSubtype(final IxData ixData,
            final FieldPathParams params,
            final boolean isDynamicUpdate) {
        // Options must be refreshed before the superclass step, so that anything it does with the
        // data works against the current list.
        setAllowedValuesFromDataIfNecessary(ixData, params);
        super.populateDataForSubtype(ixData, params, isDynamicUpdate);
    }

    private void setAllowedValuesFromDataIfNecessary(
            final IxData ixData, final FieldPathParams params) {
        final UaInteractiveFieldSpec iactiveField = getInteractiveFieldSpecIfAny();
        if (iactiveField != null) {
            // A negative path means the field has no allowed-values source, and the initial
            // options stay in place.
            final int allowedValuesPath = iactiveField.getAllowedValuesFieldPathIfAny();
            if (allowedValuesPath >= 0) {
                final String[] allowedValuesFromIxData = 
                    ixData.getFieldValueMap().getImmediateExtensionsOfPath(allowedValuesPath, params);
                // Replaced for both strategies; only the enum widget also has its native options
                // reset, so that its indexes line up with this array.
                options = allowedValuesFromIxData;
                if (widgetWithData instanceof ForReadWrite) {
                    ((ForReadWrite)widgetWithData).hlEnumWidget.setOptions(allowedValuesFromIxData);
                }
            }
        }
    }

    /**
     * Enum data backed by a read-only text widget.
     */
    private final class ForReadOnly implements WidgetWithData {

        /**
         * Explicit reference to the enclosing adapter; it is declared in both strategies, and
         * getData and setData in ForReadWrite read options through it.
         */
        final EnumWidgetAdapter owner = EnumWidgetAdapter.this;

        private final Toolkit.Text textWidget;

        public ForReadOnly(final Toolkit.Text textWidget) {
            this.textWidget = textWidget;
        }

        /** {@inheritDoc} */
        public String getData() {
            return textWidget.getText();
        }

        /** {@inheritDoc} */
        public void setData(final String value) {
            textWidget.setText(value);
        }

        /** {@inheritDoc} */
        public void setEnablement(final boolean isEnabled) {
            textWidget.setEnablement(isEnabled);
        }
    }

    private final class ForReadWrite implements WidgetWithData {

        final EnumWidgetAdapter owner = EnumWidgetAdapter.this;

        private final Toolkit.Enum hlEnumWidget;

        public ForReadWrite(
                final Toolkit.Enum hlEnumWidget) {
            this.hlEnumWidget = hlEnumWidget;
        }

        /** {@inheritDoc} */
        public String getData() {
            final int selectedIndex = hlEnumWidget.getSelectedOptionIndexIfAny();
            final String s;
            // Example: options {"Red","Green"} with index 1 gives "Green". An index of -1 or 2
            // gives "".
            if ((selectedIndex >= 0) && (selectedIndex < owner.options.length)) {
                s = owner.options[selectedIndex];
            } else {
                s = "";
            }
            // The placeholder "(No Selection)" entry is reported as empty, so it never counts as a
            // real choice.
            return "(No Selection)".equals(s) ? "" : s;
        }

        /** {@inheritDoc} */
        public void setData(final String dataAsString) {
            int i, index = -1;
            // The first option that ObjectUtil.refEquals matches wins. With no match, including on
            // an empty options array, the index stays -1 and that value is passed to the native
            // widget.
            for (i = 0; i < owner.options.length; i++) {
                if (ObjectUtil.refEquals(dataAsString, owner.options[i])) {
                    index = i;
                    break;
                }
            }
            hlEnumWidget.setSelectedOptionIndex(index);
        }

        /** {@inheritDoc} */
        public void setEnablement(final boolean isEnabled) {
            hlEnumWidget.setEnablement(isEnabled);
        }
    }

    /**
     * Allows a single abstraction for the underlying widget used for enum
     * purposes, which can be either a text widget or an actual enum widget.
     */
    interface WidgetWithData {

        /**
         * @return the current data.
         */
        String getData();

        /**
         * @param data the data to set.
         */
        void setData(String data);

        /**
         * @param isEnabled whether the widget should be enabled for entry.
         */
        void setEnablement(boolean isEnabled);
    }
}
