/*
 * Shows a list of option labels as a single-choice Android alert dialog and reports the user's
 * pick. The setters store the labels, prompt and current index. showDialog() builds the dialog
 * from them with the stored index checked, and registers it with the main activity as its current
 * dialog. Picking an item dismisses the dialog, clears that registration, and applies the choice
 * later on the event thread.
 */
package com.raltelin.up.ua.android.widget.ll;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.widget.ll.EnumUaLlWidget;

public final class AndroidEnumUaLlWidget implements EnumUaLlWidget, AndroidUaLlWidget.AndroidUaLlModalWidget {

    private final AbstractMainApplication mainApplication;
    private final AlertDialog.Builder alertBuilder;
    /**
     * Held as given and read only when showDialog() builds the list, so a later setOptions() call
     * takes effect on the next show.
     */
    private String[] optionLabels;
    /**
     * Index shown as checked when the dialog opens. It starts at 0, so the first option is
     * preselected until set otherwise.
     */
    private int lastSelectionIndex;
    private SelectionChangeListener selectionChangeListener;

    public AndroidEnumUaLlWidget(AbstractMainApplication mainApplication) {
        this.mainApplication = mainApplication;
        alertBuilder = new AlertDialog.Builder(mainApplication.getFragmentActivity());
        // Back key or touching outside cancels; the activity then drops the dialog as well.
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mainApplication.getWlMainActivity().setCurrentWidgetDialogIfAny(null);
            }
        });
    }

    @Override
    public int getSelectedOptionIndexIfAny() {
        // A pick made in the dialog shows up here only after the queued event-thread task has run.
        return lastSelectionIndex;
    }

    @Override
    public void setOptions(String[] optionLabels) {
        this.optionLabels = optionLabels;
    }

    @Override
    public void setSelectedOptionIndex(int selectedOptionIndex) {
        this.lastSelectionIndex = selectedOptionIndex;
    }

    @Override
    public void setPrompt(String prompt) {
        alertBuilder.setTitle(prompt);
    }

    @Override
    public void setSelectionChangeListener(SelectionChangeListener selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    @Override
    public void setFrame(int x, int y, int w, int h) {
        // Ignore; no Android analogue.
    }

    @Override
    public void invalidate(int x, int y, int w, int h) {
        // Ignore; no Android analogue.
    }

    @Override
    public void dispose() {
        // Ignore; no Android analogue.
    }

    @Override
    public void showDialog() {
        // Items and listener are set again on the shared builder at each show, so the dialog
        // reflects the current labels and index. It also keeps any title set through setPrompt().
        alertBuilder.setSingleChoiceItems(optionLabels, lastSelectionIndex,
                new ClickListener());
        AlertDialog alert = alertBuilder.show();
        mainApplication.getWlMainActivity().setCurrentWidgetDialogIfAny(alert);
    }

    /**
     * Used as an inner class so we don't expose the click-listener interface when the class is used.
     */
    private final class ClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, final int selectedPosition) {
            // Dismissal and clearing of the activity's reference happen at once on the click
            // thread, before the queued selection update.
            dialog.dismiss();
            mainApplication.getWlMainActivity().setCurrentWidgetDialogIfAny(null);
            EventThreadManager eventThreadManager = Platform.getInstance().getEventThreadManager();
            // Applied on the event thread. The stored index changes only when the choice differs,
            // and the listener, if set, fires then.
            eventThreadManager.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (lastSelectionIndex != selectedPosition) {
                        lastSelectionIndex = selectedPosition;
                        if (selectionChangeListener != null) {
                            selectionChangeListener.handleSelection(selectedPosition);
                        }
                    }
                }
            }, "ValueSelected");
        }
    }
}
