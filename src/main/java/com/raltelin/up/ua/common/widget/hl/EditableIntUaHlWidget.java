/*
 * Holds the text of a single-line numeric entry field and checks every new value against the
 * spec's character limit and numeric range. setText trims its input, allows an empty string or a
 * lone minus sign as partial entry, and accepts other text only if it parses as a number within
 * range. Accepted text is stored and announced through textChanged. setupTextField applies the
 * same limits to the text field.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.ml.TextUaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

public final class EditableIntUaHlWidget
    extends EditableTextUaHlWidget
{

    private final Toolkit.IntWidgetSpec spec;
    private final int maxChars;

    private String contentString;

    public EditableIntUaHlWidget(Toolkit.IntWidgetSpec widgetSpec, UaTheme uaTheme) {
        super(widgetSpec, uaTheme, false);
        this.spec = widgetSpec;

        int initialValue = widgetSpec.getDefaultValue();

        contentString = Integer.toString(initialValue);
        if (contentString == null) {
            contentString = "";
        }

        this.maxChars = widgetSpec.getMaxChars();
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
        boolean result;

        if (text == null) text = "";
        // Leading and trailing spaces are removed before any check, so " 42 " is stored as "42".
        text = text.trim();

        // Text that matches the current content returns true with no change notification.
        if (contentString.equals(text)) {
            // no change - early exit.
            result = true;
        } else if (text.length() > spec.getMaxChars()) {
            result = false;
        } else {
            // An empty string or "-" skips parsing, so partly typed negative numbers can be held.
            if (!("".equals(text) || "-".equals(text))) {
                try {
                    // Parsing as a long allows text outside the int range to be compared with the
                    // bounds; with a range of 0 to 100, "150" returns false and leaves the content
                    // unchanged.
                    long val = Long.parseLong(text);

                    if (val > spec.getMaxValue() ||
                        val < spec.getMinValue())
                    {
                        return false;
                    }
                } catch (NumberFormatException nfe) {
                    // Non-numeric text such as "1a" is logged and rejected, and the content stays
                    // as it was.
                    Log.warn("Non-parsable string (\"" + text + "\") was being set"
                            + " to Int widget.", nfe);
                    return false;
                }
            }

            contentString = text;
            // The content is updated before textChanged runs, so anything notified reads the new
            // value from getText.
            textChanged(notifyRaltelin);
            result = true;
        }

        return result;
    }

    //
    // Protected methods
    //

    final void setupTextField(TextUaMlWidget textField) {
        textField.setIsSingleLine(true);
        textField.setMaxChars(maxChars);
        textField.setMinNumericValue(spec.getMinValue());
        textField.setMaxNumericValue(spec.getMaxValue());
        textField.setIsNumeric(true);
    }
}
