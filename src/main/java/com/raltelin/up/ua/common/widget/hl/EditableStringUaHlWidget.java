/*
 * Holds the text of a free-form string entry field. setText accepts any string, treating null as
 * empty, and calls textChanged only when the value actually differs. Email, password, single-line,
 * character-limit and automatic-input settings are read from the spec once at construction and
 * later applied to the text field by setupTextField.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.ml.TextUaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

public final class EditableStringUaHlWidget extends EditableTextUaHlWidget {

    private final boolean isEmail;
    private final boolean isPassword;
    private final boolean isSingleLine;
    private final int     maxChars;
    private final boolean isDisableAutomaticInput;

    private String contentString;

    public EditableStringUaHlWidget(Toolkit.StringWidgetSpec widgetSpec, UaTheme uaTheme) {
        super(widgetSpec, uaTheme, true);

        // A null default value becomes an empty string, so contentString is never null and equals
        // calls are sound.
        contentString = widgetSpec.getDefaultValue();
        if (contentString == null) {
            contentString = "";
        }

        isEmail         = widgetSpec.getIsEmail();
        isPassword      = widgetSpec.getIsPassword();
        isSingleLine    = widgetSpec.getIsSingleLine();
        maxChars        = widgetSpec.getMaxChars();
        isDisableAutomaticInput = widgetSpec.getIsDisableAutomaticInput();
    }

    //
    // Toolkit.StringWidget methods
    //

    public final String getText() {
        return contentString;
    }

    //
    // Toolkit.TextWidget methods
    //

    public final boolean setText(String text, boolean notifyRaltelin) {
        if (text == null) {
            text = "";
        }

        // Setting the same text again sends no change notification.
        if (!contentString.equals(text)) {
            contentString= text;

            textChanged(notifyRaltelin);
        }

        // No length or format check is made here, so every call returns true.
        return true;
    }

    //
    // Protected methods
    //

    final void setupTextField(TextUaMlWidget textField) {
        // The values applied here are the ones captured at construction, not values read again
        // from the spec.
        textField.setIsEmail(isEmail);
        textField.setIsSingleLine(isSingleLine);
        textField.setIsPassword(isPassword);
        textField.setMaxChars(maxChars);
        textField.setIsDisableAutomaticInput(isDisableAutomaticInput);
    }

}
