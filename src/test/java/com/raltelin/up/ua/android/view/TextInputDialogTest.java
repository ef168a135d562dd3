/*
 * Shows an `AndroidTextInputDialog` for a model whose validator refuses empty text, then inspects
 * the resulting `AlertDialog` through Robolectric. The dialog's positive button and the text views
 * in its decor view are read before and after typing. The close callback writes into a local
 * array, so the test can check which button ended the dialog and which text the model kept. `find`
 * and `shows` walk the dialog's view tree depth-first.
 */
package com.raltelin.up.ua.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.ssp.SspMainApplication;
import com.raltelin.up.ua.common.app.ModalDialogUiModel;

/**
 * The text input dialog validates as the user types: Ok is off and the validator's message shows
 * while the text is refused. (The dialog has no caller in the app's flows, so it is tried here.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SspMainApplication.class)
public final class TextInputDialogTest {

    @Test
    public void okFollowsTheValidatorWhileTyping() {
        // The activity is also registered as the app's main activity before the dialog is built.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ((AbstractMainApplication) RuntimeEnvironment.getApplication()).setMainActivity(activity);
        // A one-element array lets the lambda below record the button, since a lambda can only
        // capture effectively final locals.
        final int[] closedWith = {0};
        // A null message means accepted; any other string is shown and keeps Ok off. For example,
        // "" yields the message and "Q1 sales" yields null.
        ModalDialogUiModel.ForTextInput model = ModalDialogUiModel.createForTextInput("Name",
                new ModalDialogUiModel.StringValidator.ValidInputHolder(
                        input -> input.isEmpty() ? "You must provide a non-empty name." : null),
                button -> closedWith[0] = button);
        new AndroidTextInputDialog(model, activity).show();
        // Runs the pending main-looper work so the dialog has been shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View content = dialog.getWindow().getDecorView();
        // The dialog opens with empty text, so it starts in the refused state.
        assertFalse(ok.isEnabled());
        assertTrue(shows(content, "You must provide a non-empty name."));

        // No looper idle follows, so validation must run while the text changes for the next two
        // checks to hold.
        find(content).setText("Q1 sales");
        assertTrue(ok.isEnabled());
        assertFalse(shows(content, "You must provide a non-empty name."));
        ok.performClick();
        // Idles so the close callback runs before `closedWith` is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ModalDialogUiModel.OK_BUTTON, closedWith[0]);
        assertEquals("Q1 sales", model.getLastValidInput());
    }

    /**
     * Returns the first `EditText` in depth-first child order, or null when the subtree has none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Requires an exact match of the whole text. Because `EditText` is a `TextView`, typed text
     * counts as shown too.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
