/*
 * Mid-level text field that owns one low-level text widget, built by the toolkit in the
 * constructor, and forwards every query and setting to it. Listeners are passed down by wrapping
 * this class's own ChangeListener and FocusRequestListener in anonymous low-level listener objects
 * that relay each callback, so callers never deal with low-level listener types.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.widget.ll.TextUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

public final class TextUaMlWidget extends HwUaMlWidget {

    /**
     * Assigned once in the constructor and never replaced, so every setting and listener given to
     * this wrapper lands on the same low-level widget.
     */
    private final TextUaLlWidget llTextWidget;

    TextUaMlWidget(ContainerUaMlWidget parentIfAny, UaLlWidgetToolkit llWidgetToolkit) {
        super(parentIfAny);
        this.llTextWidget = llWidgetToolkit.createText();
    }

    public String getText() {
        return this.llTextWidget.getText();
    }

    public int getTextWidthOfWidestLine() {
        return this.llTextWidget.getTextWidthOfWidestLine();
    }

    /**
     * Height depends on the width passed in, since lines are wrapped at that width before the
     * low-level widget sums their heights.
     */
    public int getTotalHeightOfLinesOfText(int widthForWrapping) {
        return this.llTextWidget.getTotalHeightOfLinesOfText(widthForWrapping);
    }

    public boolean getIsSingleLine() {
        return this.llTextWidget.getIsSingleLine();
    }

    public void setText(String text) {
        this.llTextWidget.setText(text);
    }

    /**
     * Wraps the listener so both text changes and focus changes reach it unchanged; a new wrapper
     * object is made on each call.
     */
    public void setChangeListener(final ChangeListener listener) {
        this.llTextWidget.setChangeListener(new TextUaLlWidget.ChangeListener() {
            public void handleChange(String newValue) {
                listener.handleChange(newValue);
            }

            public void handleFocusChange(boolean gainedFocus) {
                listener.handleFocusChange(gainedFocus);
            }
        });
    }

    public void setIsEmail(boolean isEmail) {
        this.llTextWidget.setIsEmail(isEmail);
    }

    public void setIsPassword(boolean isPassword) {
        this.llTextWidget.setIsPassword(isPassword);
    }

    public void setIsSingleLine(boolean isSingleLine) {
        this.llTextWidget.setIsSingleLine(isSingleLine);
    }

    public void setMaxChars(int maxChars) {
        this.llTextWidget.setMaxChars(maxChars);
    }

    public void setFont(UaThemeAttrs.ForFont font) {
        this.llTextWidget.setFont(font);
    }

    public void setIsNumeric(boolean isNumeric) {
        this.llTextWidget.setIsNumeric(isNumeric);
    }

    public void setMinNumericValue(long min) {
        this.llTextWidget.setMinNumericValue(min);
    }

    public void setMaxNumericValue(long min) {
        this.llTextWidget.setMaxNumericValue(min);
    }

    public void setEnablement(boolean isEnabled) {
        this.llTextWidget.setEnablement(isEnabled);
    }

    public void setVisible(boolean isEnabled) {
        this.llTextWidget.setVisible(isEnabled);
    }

    public void setFiveWayNavInputListenerIfAny(UaInputMechanism.FiveWayNavInputListener rootFiveWayListenerIfAny) {
        this.llTextWidget.setFiveWayNavInputListenerIfAny(rootFiveWayListenerIfAny);
    }

    /**
     * Same relay pattern as setChangeListener: the low-level focus request is forwarded to the
     * given listener with no extra work.
     */
    public void setFocusRequestListener(final FocusRequestListener focusRequestListener) {
        TextUaLlWidget.FocusRequestListener llListener = new TextUaLlWidget.FocusRequestListener() {

            public void focusRequest() {
                focusRequestListener.focusRequest();
            }
        };
        this.llTextWidget.setFocusRequestListener(llListener);
    }

    /**
     * Only true has an effect; false makes no call, so this method cannot turn automatic input
     * back on.
     */
    public void setIsDisableAutomaticInput(boolean isDisableAutomaticInput) {
        if (isDisableAutomaticInput) {
            this.llTextWidget.disableAutomaticInput();
        }
    }

    public void onFocus(boolean isGainingFocus) {
        this.llTextWidget.onFocus(isGainingFocus);
    }

    public void onSelection() {
        this.llTextWidget.onSelection();
    }

    public int navigateHorizontally(int delta) {
        return this.llTextWidget.navigateHorizontally(delta);
    }

    /**
     * Returns the owned low-level widget itself, the same object all the setters above configure.
     */
    public UaLlWidget getLlWidget() {
        return this.llTextWidget;
    }

    public void requestFocus() {
        this.llTextWidget.requestFocus();
    }

    /**
     * Callback contract for users of this class; setChangeListener maps the low-level callbacks
     * onto these two methods one to one.
     */
    public static interface ChangeListener {

        void handleChange(String newValue);

        void handleFocusChange(boolean gainedFocus);
    }

    public static interface FocusRequestListener {

        void focusRequest();
    }
}
