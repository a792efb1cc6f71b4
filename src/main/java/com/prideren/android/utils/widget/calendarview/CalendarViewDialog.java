/*
 * Shows a DatePicker in an alert dialog and reports the chosen date, or a cancel, to one listener.
 * The OK button is rewired once the dialog is shown, so the listener can keep the dialog open by
 * returning false. The chosen date is clamped into the picker's range.
 */
package com.prideren.android.utils.widget.calendarview;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.prideren.hybridtemplate.R;

import java.util.Calendar;

/**
 * A date dialog; dates outside the min and max dates cannot be chosen.
 */
public class CalendarViewDialog extends AlertDialog {

    public interface CalendarClickListener {
        void onCalendarCancelled();

        /**
         * @return true to close the dialog
         */
        boolean onCalendarOk(Calendar calendar);
    }

    private final DatePicker datePicker;
    private CalendarClickListener calendarClickListener;

    public CalendarViewDialog(Context context) {
        super(context);
        datePicker = new DatePicker(context);
        setView(datePicker);
        // A null listener here only creates the button; its real click handler is set on show.
        setButton(BUTTON_POSITIVE, context.getString(R.string.OK), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> cancel());
        setOnCancelListener(dialog -> {
            if (calendarClickListener != null) {
                calendarClickListener.onCalendarCancelled();
            }
        });
        // Replacing the button's click listener stops AlertDialog from dismissing on its own, so
        // closing depends on the listener's answer.
        setOnShowListener(dialog -> getButton(BUTTON_POSITIVE).setOnClickListener(v -> {
            Calendar selected = Calendar.getInstance();
            // clear() resets the time fields, so the result is midnight of the chosen day in the
            // default time zone.
            selected.clear();
            selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            // Clamps the result to the picker's range; a day before the min date becomes the min
            // date's instant.
            selected.setTimeInMillis(Math.max(datePicker.getMinDate(), Math.min(datePicker.getMaxDate(), selected.getTimeInMillis())));
            if (calendarClickListener == null || calendarClickListener.onCalendarOk(selected)) {
                dismiss();
            }
        }));
    }

    public void setMaxCalendar(Calendar calendar) {
        datePicker.setMaxDate(calendar.getTimeInMillis());
    }

    public void setMinCalendar(Calendar calendar) {
        datePicker.setMinDate(calendar.getTimeInMillis());
    }

    public void setSelectedCalendar(Calendar calendar) {
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setCalendarClickListener(CalendarClickListener listener) {
        this.calendarClickListener = listener;
    }
}
