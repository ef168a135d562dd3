/*
 * Shows a model-driven message box as a support-library DialogFragment in the given activity. show
 * adds a fragment under a fixed tag, first removing any fragment left under that tag. The other
 * lifecycle calls remove it. currentFragment holds the fragment this object shows, so a second
 * show is ignored and hiding when nothing is shown does nothing. The fragment builds an
 * AlertDialog from the model's prompt, button combination, icon and optional action buttons.
 * Button presses hide the dialog, then report a button code to the model through dismissed; a
 * cancel reports code 2.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.ModalDialogUiModel;

public final class AndroidMessageDialog implements AndroidUiPlatformDialog {
	private final ModalDialogUiModel.ForMessage uiModel;
	private final FragmentActivity mainActivity;
	/**
	 * Null whenever this object has no dialog on screen.
	 */
	private Fragment currentFragment = null;

	private static final String MESSAGE_DIALOG = "message_dialog";

	public AndroidMessageDialog(final ModalDialogUiModel.ForMessage uiModel, final FragmentActivity mainActivity) {
		if(uiModel == null || mainActivity == null) throw new IllegalArgumentException();

		this.uiModel = uiModel;
		this.mainActivity = mainActivity;
	}

	@Override
	public void show() { this.showFragment(); }

	@Override
	public void cancel() { this.hideFragment(); }

	@Override
	public void dispose() { this.hideFragment(); }

	@Override
	public void hide() { this.hideFragment(); }

	private void showFragment() {
		if(this.currentFragment == null) {
			final FragmentManager fragmentManager = this.mainActivity.getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			// Removing the old fragment in the same transaction keeps a single message dialog
			// under the tag.
			final Fragment previousFragment = fragmentManager.findFragmentByTag(MESSAGE_DIALOG);
			if(previousFragment != null) {
				fragmentTransaction.remove(previousFragment);
			}

			final MessageDialogFragment messageDialogFragment = this.new MessageDialogFragment();
			this.currentFragment = messageDialogFragment;
			// DialogFragment.show adds the fragment and commits the transaction, so the removal
			// above is committed together with it.
			messageDialogFragment.show(fragmentTransaction, MESSAGE_DIALOG);
		}
	}

	private void hideFragment() {
		if(this.currentFragment != null) {
			final FragmentManager fragmentManager = this.mainActivity.getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(this.currentFragment);
			fragmentTransaction.commit();
			// Cleared so the next show builds a new fragment.
			this.currentFragment = null;
		}
	}

	private final class MessageDialogFragment extends DialogFragment {
		/**
		 * Back presses and touches outside do not dismiss the dialog.
		 */
		public MessageDialogFragment() { setCancelable(false); }

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(AndroidMessageDialog.this.mainActivity);
			builder.setMessage(AndroidMessageDialog.this.uiModel.getPrompt());
			builder.setOnCancelListener(AndroidMessageDialog.this.new DialogCancelListener());

			// Button codes: 1 = Ok, 2 = Cancel, 3 = Yes, 4 = No
			switch(AndroidMessageDialog.this.uiModel.getButtonCombination()) {
			// The model's combination codes differ from the reported button codes; for example,
			// combination 3 shows Yes, No and Cancel, and pressing Cancel reports 2.
			case 2:
				builder.setPositiveButton("Ok", AndroidMessageDialog.this.new ButtonClickListener(1));
				builder.setNegativeButton("Cancel", AndroidMessageDialog.this.new ButtonClickListener(2));
				break;
			case 1:
				builder.setPositiveButton("Yes", AndroidMessageDialog.this.new ButtonClickListener(3));
				builder.setNegativeButton("No", AndroidMessageDialog.this.new ButtonClickListener(4));
				// These combinations offer no cancel answer, so the built dialog is made
				// non-cancelable as well.
				builder.setCancelable(false);
				break;
			case 4:
				builder.setPositiveButton("Ok", AndroidMessageDialog.this.new ButtonClickListener(1));
				builder.setCancelable(false);
				break;
			case 3:
				builder.setPositiveButton("Yes", AndroidMessageDialog.this.new ButtonClickListener(3));
				builder.setNegativeButton("No", AndroidMessageDialog.this.new ButtonClickListener(4));
				builder.setNeutralButton("Cancel", AndroidMessageDialog.this.new ButtonClickListener(2));
				break;
			// An unknown combination is logged and falls back to a single Ok button reporting 1.
			default:
				Log.w(AndroidMessageDialog.class.getSimpleName(), "Invalid dialog button combination (" + AndroidMessageDialog.this.uiModel.getButtonCombination() + ").");
				builder.setPositiveButton("Ok", AndroidMessageDialog.this.new ButtonClickListener(1));
				builder.setCancelable(false);
				break;
			}

			// Icon ids 2 and 3 both use the alert icon; any other unlisted id leaves the dialog
			// without an icon.
			switch(AndroidMessageDialog.this.uiModel.getIconId()) {
			case 2:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				break;
			case 3:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				break;
			case 1:
				builder.setIcon(android.R.drawable.ic_dialog_info);
				break;
			case 4:
				builder.setIcon(android.R.drawable.ic_menu_help);
				break;
			default:
				// Ignore...
				break;
			}

			final Action[] actions = AndroidMessageDialog.this.uiModel.getActions();
			// Null means no extra row, while an empty array still adds an empty layout.
			if(actions != null) {
				final LinearLayout customView = new LinearLayout(AndroidMessageDialog.this.mainActivity);
				customView.setHorizontalGravity(Gravity.RIGHT);
				// Right padding is in pixels, since setPadding takes pixel values.
				customView.setPadding(0, 0, 10, 0);

				for(int i = 0; i < actions.length; ++i) {
					final Button actionButton = new Button(AndroidMessageDialog.this.mainActivity);
					actionButton.setText(actions[i].getLabel());
					actionButton.setOnClickListener(AndroidMessageDialog.this.new ActionButtonClickListener(actions[i]));
					customView.addView(actionButton);
				}

				builder.setView(customView);
			}

			return builder.create();
		}
	}

	private final class ButtonClickListener implements DialogInterface.OnClickListener {
		private final int buttonCode;

		public ButtonClickListener(final int buttonCode) { this.buttonCode = buttonCode; }

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// currentFragment is cleared before dismissed runs, so a show call made from within
			// dismissed opens a fresh dialog.
			AndroidMessageDialog.this.hideFragment();
			AndroidMessageDialog.this.uiModel.dismissed(this.buttonCode);
		}
	}

	private final class ActionButtonClickListener implements View.OnClickListener {
		private final Action action;

		public ActionButtonClickListener(final Action action) { this.action = action; }

		@Override
		public void onClick(final View source) {
			// Runs the action only; the dialog stays open and the model is not told.
			this.action.execute();
		}
	}

	private final class DialogCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(final DialogInterface dialog) {
			// A cancel is reported to the model as the Cancel button code.
			AndroidMessageDialog.this.uiModel.dismissed(2);
		}
	}
}
