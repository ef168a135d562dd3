/*
 * Asks the user for one line of text in a DialogFragment whose OK button is enabled only while the
 * model's validate returns null. show always replaces any fragment under the fixed tag. Hiding
 * looks the fragment up by that tag instead of keeping a reference, so it removes whatever dialog
 * currently holds the tag. onCreateDialog stores the dialog, the text field and the error label in
 * fields that handleInputChange reads, so validation must not run before the dialog is created.
 * Validation runs once after creation through the event thread, then again on every text change.
 */
package com.raltelin.up.ua.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltelin.up.ua.android.platform.AndroidPalette;
import com.raltelin.up.ua.common.app.ModalDialogUiModel;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.ObjectUtil;

public final class AndroidTextInputDialog implements AndroidUiPlatformDialog {
	private final ModalDialogUiModel.ForTextInput uiModel;
	private final FragmentActivity mainActivity;
	/**
	 * Set by onCreateDialog and null before it runs, as are the two view fields below.
	 */
	private AlertDialog dialogIfAny;
	private TextView textInputFieldIfAny;
	private TextView errorMessageTextFieldIfAny;

	private static final int PADDING = 10;
	private static final String TEXT_INPUT_DIALOG = "text_input_dialog";

	public AndroidTextInputDialog(final ModalDialogUiModel.ForTextInput uiModel, final FragmentActivity mainActivity) {
		if(uiModel == null || mainActivity == null) throw new IllegalArgumentException();

		this.uiModel = uiModel;
		this.mainActivity = mainActivity;
	}

	@Override public void show() { this.showFragment(); }
	@Override public void cancel() { this.hideFragment(); }
	@Override public void dispose() { this.hideFragment(); }
	@Override public void hide() { this.hideFragment(); }

	private void showFragment() {
		final FragmentManager fragmentManager = this.mainActivity.getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		final Fragment previousFragment = fragmentManager.findFragmentByTag(TEXT_INPUT_DIALOG);
		if(previousFragment != null) {
			fragmentTransaction.remove(previousFragment);
		}
		// DialogFragment.show commits the transaction, including the removal above.
		new TextInputDialogFragment().show(fragmentTransaction, TEXT_INPUT_DIALOG);
	}

	private void hideFragment() {
		final FragmentManager fragmentManager = this.mainActivity.getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		final Fragment previousFragment = fragmentManager.findFragmentByTag(TEXT_INPUT_DIALOG);
		if(previousFragment != null) {
			fragmentTransaction.remove(previousFragment);
			// When no fragment is found, the transaction is dropped without a commit.
			fragmentTransaction.commit();
		}
	}

	private void handleInputChange() {
		// validate returns an error message, or null when the text is acceptable; a message
		// disables OK and is shown in red under the field.
		final String errorMessageIfAny = this.uiModel.validate(this.textInputFieldIfAny.getText().toString());
		final Button okButton = this.dialogIfAny.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setEnabled(errorMessageIfAny == null);

		this.errorMessageTextFieldIfAny.setText(ObjectUtil.emptyForNull(errorMessageIfAny));
	}

	private final class TextInputDialogFragment extends DialogFragment {
		/**
		 * Back presses and touches outside do not dismiss the dialog.
		 */
		TextInputDialogFragment() { setCancelable(false); }

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(AndroidTextInputDialog.this.mainActivity);
			builder.setTitle(AndroidTextInputDialog.this.uiModel.getPrompt());
			builder.setOnCancelListener(AndroidTextInputDialog.this.new DialogCancelListener());
			// Button codes: 1 = Ok, 2 = Cancel
			builder.setPositiveButton("Ok", AndroidTextInputDialog.this.new ButtonClickListener(1));
			builder.setNegativeButton("Cancel", AndroidTextInputDialog.this.new ButtonClickListener(2));

			AndroidTextInputDialog.this.textInputFieldIfAny = new EditText(AndroidTextInputDialog.this.mainActivity);
			AndroidTextInputDialog.this.textInputFieldIfAny.setPadding(PADDING, PADDING, PADDING, PADDING);
			AndroidTextInputDialog.this.textInputFieldIfAny.addTextChangedListener(AndroidTextInputDialog.this.new TextChangeListener());

			AndroidTextInputDialog.this.errorMessageTextFieldIfAny = new TextView(AndroidTextInputDialog.this.mainActivity);
			// The error label's color is looked up by name from the app palette.
			AndroidTextInputDialog.this.errorMessageTextFieldIfAny.setTextColor(AndroidPalette.getColorByName("red"));
			AndroidTextInputDialog.this.errorMessageTextFieldIfAny.setPadding(PADDING, PADDING, PADDING, PADDING);

			final LinearLayout verticalLayout = new LinearLayout(AndroidTextInputDialog.this.mainActivity);
			verticalLayout.setOrientation(LinearLayout.VERTICAL);
			verticalLayout.addView(AndroidTextInputDialog.this.textInputFieldIfAny);
			verticalLayout.addView(AndroidTextInputDialog.this.errorMessageTextFieldIfAny);
			verticalLayout.setPadding(PADDING, PADDING, PADDING, PADDING);

			builder.setView(verticalLayout);

			AndroidTextInputDialog.this.dialogIfAny = builder.create();

			// Runs the first validation later on the event thread, after this method has returned
			// the dialog, so OK starts in the state validate gives for the empty field.
			Platform.getInstance().getEventThreadManager().invokeLater(new Runnable() {
				@Override public void run() { AndroidTextInputDialog.this.handleInputChange(); }
			}, "TextInputInitialize");

			return AndroidTextInputDialog.this.dialogIfAny;
		}
	}

	private final class ButtonClickListener implements DialogInterface.OnClickListener {
		private final int buttonCode;

		public ButtonClickListener(final int buttonCode) { this.buttonCode = buttonCode; }

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// The fragment is removed before the model hears the answer.
			AndroidTextInputDialog.this.hideFragment();
			AndroidTextInputDialog.this.uiModel.dismissed(this.buttonCode);
		}
	}

	private final class DialogCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(final DialogInterface dialog) {
			// A cancel is reported to the model as the Cancel button code.
			AndroidTextInputDialog.this.uiModel.dismissed(2);
		}
	}

	private final class TextChangeListener implements TextWatcher {
		@Override public void afterTextChanged(final Editable editable) { /* Do nothing... */ }
		@Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { /* Do nothing... */ }
		/**
		 * Each edit revalidates the whole current text, not only the changed range.
		 */
		@Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { AndroidTextInputDialog.this.handleInputChange(); }
	}
}
