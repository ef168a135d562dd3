package com.raltelin.up.ua.android.widget.ll;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.widget.ll.TextUaLlWidget;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

/**
 * Text, int, password and email input, shown as an Android <code>EditText</code>. What the user
 * types is passed on to the change listener as it changes.
 */
public final class AndroidTextUaLlWidget implements TextUaLlWidget, AndroidUaLlWidget {

    private final EditText editText;

    private boolean isPassword;
    private boolean isEmail;
    private boolean isNumeric;
    private boolean isSingleLine = true;
    private long minNumericValue;

    private ChangeListener changeListenerIfAny;
    private FocusRequestListener focusRequestListenerIfAny;
    private UaInputMechanism.FiveWayNavInputListener fiveWayNavListenerIfAny;

    public AndroidTextUaLlWidget(final Context context) {
        editText = new EditText(context);
        updateInputType();

        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Nothing. */ }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { /* Nothing. */ }
            @Override
            public void afterTextChanged(final Editable editable) {
                if (changeListenerIfAny != null) {
                    changeListenerIfAny.handleChange(editable.toString());
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                // Focus taken by a touch on the field is asked for from the widgets above first.
                if (hasFocus && focusRequestListenerIfAny != null) {
                    focusRequestListenerIfAny.focusRequest();
                }
                if (changeListenerIfAny != null) {
                    changeListenerIfAny.handleFocusChange(hasFocus);
                }
            }
        });

        // Up and down leave the field; the other keys edit the text.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
                if (fiveWayNavListenerIfAny == null || event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        fiveWayNavListenerIfAny.handleNavigation(-1, 0);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        fiveWayNavListenerIfAny.handleNavigation(+1, 0);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    public View getAndroidView() {
        return editText;
    }

    @Override
    public void setFrame(int x, int y, int width, int height) {
        // The container lays its children out itself, so the field is measured here as well.
        editText.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        editText.layout(x, y, x + width, y + height);
    }

    @Override
    public void invalidate(int x, int y, int width, int height) {
        editText.invalidate(x, y, x + width, y + height);
    }

    @Override
    public void dispose() {
        changeListenerIfAny = null;
        focusRequestListenerIfAny = null;
        fiveWayNavListenerIfAny = null;
    }

    @Override
    public void setEnablement(boolean isEnabled) {
        editText.setEnabled(isEnabled);
    }

    @Override
    public void setIsPassword(boolean isPassword) {
        this.isPassword = isPassword;
        updateInputType();
    }

    @Override
    public void setIsEmail(boolean isEmail) {
        this.isEmail = isEmail;
        updateInputType();
    }

    @Override
    public void setIsNumeric(boolean isNumeric) {
        this.isNumeric = isNumeric;
        updateInputType();
    }

    @Override
    public void setMaxChars(int maxChars) {
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
    }

    @Override
    public boolean getIsSingleLine() {
        return isSingleLine;
    }

    @Override
    public void setIsSingleLine(boolean isSingleLine) {
        this.isSingleLine = isSingleLine;
        updateInputType();
    }

    @Override
    public void setMinNumericValue(long minNumericValue) {
        this.minNumericValue = minNumericValue;
        updateInputType();
    }

    /**
     * The range is checked by the high-level widget, which puts its own value back when the text
     * is out of range.
     */
    @Override
    public void setMaxNumericValue(long maxNumericValue) {
        // Nothing to do here.
    }

    @Override
    public void requestFocus() {
        editText.requestFocus();
    }

    @Override
    public void setVisible(boolean isVisible) {
        editText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the cursor at the edge the field is entered from: the start when moving forward, the
     * end when moving back. The direction is returned unchanged.
     */
    @Override
    public int navigateHorizontally(int direction) {
        editText.setSelection(direction > 0 ? 0 : editText.length());
        return direction;
    }

    @Override
    public void setFont(UaThemeAttrs.ForFont theme) {
        // The line height of the theme's font gives the text size: the field's own paint is
        // scaled so that its line spacing matches.
        final TextPaint paint = new TextPaint(editText.getPaint());
        paint.setTextSize(100f);
        final int spacingAt100 = paint.getFontMetricsInt(null);
        if (spacingAt100 > 0) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100f * theme.getFont().getHeight() / spacingAt100);
        }
        editText.setTextColor(0xff000000 | theme.getColor());
    }

    @Override
    public void onSelection() {
        editText.requestFocus();
    }

    @Override
    public void setText(String text) {
        // Unchanged text is not set again, so the cursor stays where it is.
        if (!editText.getText().toString().equals(text)) {
            editText.setText(text);
        }
    }

    @Override
    public String getText() {
        return editText.getText().toString();
    }

    @Override
    public int getTextWidthOfWidestLine() {
        int widest = 0;
        for (String line : getText().split("\n", -1)) {
            widest = Math.max(widest, (int) Math.ceil(editText.getPaint().measureText(line)));
        }
        return widest + editText.getCompoundPaddingLeft() + editText.getCompoundPaddingRight();
    }

    @Override
    public int getTotalHeightOfLinesOfText(int width) {
        editText.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return editText.getMeasuredHeight();
    }

    @Override
    public void setChangeListener(ChangeListener cl) {
        changeListenerIfAny = cl;
    }

    @Override
    public void onFocus(boolean isFocused) {
        if (isFocused) {
            editText.requestFocus();
        } else if (editText.hasFocus()) {
            editText.clearFocus();
        }
    }

    /**
     * The field still takes focus and keys, but focusing it does not bring up the soft keyboard.
     */
    @Override
    public void disableAutomaticInput() {
        editText.setShowSoftInputOnFocus(false);
    }

    @Override
    public void setFiveWayNavInputListenerIfAny(UaInputMechanism.FiveWayNavInputListener fiveWayNavInputListener) {
        fiveWayNavListenerIfAny = fiveWayNavInputListener;
    }

    @Override
    public void setFocusRequestListener(FocusRequestListener focusRequestListener) {
        focusRequestListenerIfAny = focusRequestListener;
    }

    /**
     * Number fields take a sign when the minimum is negative. Fields that are neither numeric nor
     * single-line take several lines.
     */
    private void updateInputType() {
        final int inputType;
        if (isNumeric) {
            inputType = InputType.TYPE_CLASS_NUMBER
                    | (minNumericValue < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)
                    | (isPassword ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0);
        } else {
            inputType = InputType.TYPE_CLASS_TEXT
                    | (isPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                            : isEmail ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : 0)
                    | (isSingleLine ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        editText.setInputType(inputType);
    }
}
