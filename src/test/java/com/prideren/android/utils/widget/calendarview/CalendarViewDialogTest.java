/*
 * Checks the date-picker dialog inside a Robolectric activity. Each test opens it through open
 * with fixed bounds of 10 March and 20 April 2020, presses one of its buttons, and reads what the
 * listener wrote into the two one-slot arrays. The bounds test shows that a selected date outside
 * the range is answered as the nearer bound.
 */
package com.prideren.android.utils.widget.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewDialogTest {

    /**
     * Builds midnight of a date. clear() drops the current time of day and any leftover fields, so
     * two calls for the same date give equal getTimeInMillis values, which is what the assertions
     * compare. The month is zero-based, like the Calendar constants passed in.
     */
    private static Calendar day(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /**
     * One-element arrays let the anonymous listener below write its results where the test methods
     * can read them. JUnit creates a fresh test instance for each test, so they start as null and
     * false every time.
     */
    private final Calendar[] chosen = new Calendar[1];
    private final boolean[] cancelled = new boolean[1];

    /**
     * Bounds, selection and listener are all set before show(). Idling the main looper afterwards
     * runs any work that show posted before the test presses a button.
     */
    private CalendarViewDialog open(Calendar selected) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarViewDialog dialog = new CalendarViewDialog(activity);
        dialog.setMinCalendar(day(2020, Calendar.MARCH, 10));
        dialog.setMaxCalendar(day(2020, Calendar.APRIL, 20));
        dialog.setSelectedCalendar(selected);
        dialog.setCalendarClickListener(new CalendarViewDialog.CalendarClickListener() {
            @Override
            public void onCalendarCancelled() {
                cancelled[0] = true;
            }

            @Override
            public boolean onCalendarOk(Calendar calendar) {
                chosen[0] = calendar;
                // After this returns true, the first test asserts that the dialog is no longer
                // showing.
                return true;
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void okAnswersTheSelectedDateAndCloses() {
        CalendarViewDialog dialog = open(day(2020, Calendar.APRIL, 2));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(day(2020, Calendar.APRIL, 2).getTimeInMillis(), chosen[0].getTimeInMillis());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void datesOutsideTheBoundsCannotBeChosen() {
        // 1 January 2021 lies after the upper bound and is answered as 20 April 2020. 1 January
        // 2019 lies before the lower bound and is answered as 10 March 2020. chosen is overwritten
        // by the second dialog.
        open(day(2021, Calendar.JANUARY, 1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(day(2020, Calendar.APRIL, 20).getTimeInMillis(), chosen[0].getTimeInMillis());
        open(day(2019, Calendar.JANUARY, 1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(day(2020, Calendar.MARCH, 10).getTimeInMillis(), chosen[0].getTimeInMillis());
    }

    @Test
    public void cancelAnswersCancelled() {
        CalendarViewDialog dialog = open(day(2020, Calendar.APRIL, 2));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper is idled before the check, so a cancel callback that arrives through a posted
        // message is still counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());
    }
}
