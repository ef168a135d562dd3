/*
 * Lets the user edit a shared J2meCalendar through a modal dialog. The dialog holds a date picker,
 * plus a time picker when isDateTime is set, both seeded from the calendar. Only the Ok button
 * writes the picker values back into that same calendar object and then notifies the change
 * listener. Cancel, the back key or a touch outside leave the calendar untouched. Every way of
 * closing clears the main activity's current widget dialog, which showDialog sets just before
 * display.
 */
package com.raltelin.up.ua.android.widget.ll;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.widget.ll.CalendarUaLlWidget;
import com.raltelin.util.j2me.J2meCalendar;

public final class AndroidCalendarUaLlWidget
        implements CalendarUaLlWidget, AndroidUaLlWidget.AndroidUaLlModalWidget {

    /* Immutable state. */

    private final AbstractMainApplication mainApplication;
    /**
     * This calendar is modified in place on Ok, so the code that passed it in sees the new value
     * through its own reference.
     */
    private final J2meCalendar calendar;
    private final String prompt;
    private final boolean isDateTime;
    private final CalendarUaLlWidget.ChangeListener changeListener;

    /* Mutable state. */

    /**
     * <code>LinearLayout</code> holding the date picker and, for date-time values, the time picker.
     */
    private LinearLayout calendarLayout;

    private DatePicker datePicker;

    private TimePicker timePicker;

    public AndroidCalendarUaLlWidget(
            final AbstractMainApplication mainApplication,
            final J2meCalendar calendar,
            final String prompt,
            final boolean isDateTime,
            final CalendarUaLlWidget.ChangeListener changeListener) {
        // isDateTime is a primitive and cannot be null, so only the four object arguments are
        // checked.
        if (mainApplication == null
                || calendar == null
                || prompt == null
                || changeListener == null) {
            throw new IllegalArgumentException();
        }

        this.mainApplication = mainApplication;
        this.calendar = calendar;
        this.prompt = prompt;
        this.isDateTime = isDateTime;
        this.changeListener = changeListener;
    }

    @Override
    public void showDialog() {
        Activity mainActivity = mainApplication.getFragmentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        // Fresh pickers are built on every call, so each dialog starts from the calendar's current
        // value, not from earlier picker state.
        datePicker = new DatePicker(mainActivity);
        // Calendar.MONTH and DatePicker both count months from zero, so the value passes through
        // unchanged; March is 2 in both.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));


        if (isDateTime) {
            timePicker = new TimePicker(mainActivity);
            // HOUR_OF_DAY runs from 0 to 23, matching the picker's current-hour range; 3 PM is
            // passed as 15.
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        if (prompt != null)
            builder.setTitle(prompt);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clearing the registration keeps the main activity from holding on to a dialog
                // that has already been dismissed.
                mainApplication.getWlMainActivity().setCurrentWidgetDialogIfAny(null);

                // Clearing focus first lets a value still being typed into a picker field be taken
                // before the getters read it.
                datePicker.clearFocus();
                calendar.set(Calendar.YEAR, datePicker.getYear());
                calendar.set(Calendar.MONTH, datePicker.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                if (isDateTime) {
                    timePicker.clearFocus();
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                }

                // Called only after every field has been written, so the listener never sees a
                // half-updated calendar.
                changeListener.handleChange();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mainApplication.getWlMainActivity().setCurrentWidgetDialogIfAny(null);
            }
        });

        calendarLayout = new LinearLayout(mainActivity);
        calendarLayout.setOrientation(LinearLayout.VERTICAL);
        calendarLayout.addView(datePicker);
        if (isDateTime) {
            calendarLayout.addView(timePicker);
        }
        builder.setView(calendarLayout);

        // Back key or touching outside cancels like the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mainApplication.getWlMainActivity().setCurrentWidgetDialogIfAny(null);
            }
        });

        AlertDialog dialog = builder.create();
        // Registered before show so the main activity can reach the dialog for as long as it is on
        // screen.
        mainApplication.getWlMainActivity().setCurrentWidgetDialogIfAny(dialog);
        dialog.show();
    }


    @Override
    public void setFrame(int x, int y, int width, int height) {
        // No-op.
    }

    @Override
    public void invalidate(int x, int y, int width, int height) {
        // calendarLayout stays null until showDialog first runs, so earlier calls do nothing. The
        // width and height become right and bottom edges: x 10 with width 20 gives right 30.
        if (calendarLayout != null)
            calendarLayout.invalidate(x, y, x + width, y + height);
    }

    @Override
    public void dispose() {
        // No-op.
    }




}
