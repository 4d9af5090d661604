/*
 * Opens each wheel dialog in a set-up Activity, reads and turns its wheels through the Wheels
 * helper, and checks what confirm passes to the listener, which appends to the shared picked list.
 * The default time zone is switched to Wheels.SHANGHAI before each test and restored after. That
 * way every Calendar.getInstance here and the dialogs' own day arithmetic agree on day boundaries.
 * Each show() is followed by idle() so the queued work that fills the wheels has run before they
 * are read.
 */
package com.zentafen.m.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zentafen.m.R;
import com.zentafen.m.feature.rentcar.Wheels;
import com.zentafen.m.view.customWheelView.views.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The wheel dialogs: what their wheels offer and what confirm hands back. */
@RunWith(RobolectricTestRunner.class)
public class WheelDialogsTest {
    private TimeZone zone;
    private Activity activity;
    private final List<String> picked = new ArrayList<>();

    @Before
    public void setUp() {
        // Saved so restoreZone can put the JVM-wide default back; otherwise later tests in the
        // same run would inherit the zone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(Wheels.SHANGHAI);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void takingCarTimeConfirmsWhatTheWheelsShow() {
        Calendar min = Calendar.getInstance();
        min.add(Calendar.DATE, 1);
        TakingCarTimeDialog dialog = new TakingCarTimeDialog(activity);
        // The range runs from tomorrow to 30 days later, so the date wheel lists 31 days. The
        // preset is two days and one minute past the minimum, so the day two days on is shown.
        dialog.setTimeRange(min.getTimeInMillis(), min.getTimeInMillis() + 30 * 86400000L,
                min.getTimeInMillis() + 2 * 86400000L + 60000L);
        dialog.setOnTimeSelectedListener((date, hour, minute) -> picked.addAll(Arrays.asList(date, hour, minute)));
        dialog.show();
        idle();
        WheelView date = dialog.findViewById(R.id.date_wv);
        WheelView hour = dialog.findViewById(R.id.hour_wv);
        WheelView minute = dialog.findViewById(R.id.minute_wv);
        assertEquals(31, Wheels.count(date));
        Calendar shown = (Calendar) min.clone();
        shown.add(Calendar.DATE, 2);
        assertEquals(dialog.formatDate(shown), Wheels.current(date));

        // One step on the minute wheel is expected to read 45. Confirm then hands back the shown
        // date and hour and that minute, all as strings.
        Wheels.turn(minute, 1);
        assertEquals("45", Wheels.current(minute));
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(Arrays.asList(Wheels.current(date), Wheels.current(hour), "45"), picked);
    }

    @Test
    public void takingCarTimePreselectsTheNextMorningsDay() {
        Calendar min = Calendar.getInstance();
        min.add(Calendar.DATE, 1);
        // The minimum is tomorrow at 15:00 and the preset is the next day at 10:00. The date wheel
        // should show the preset's day, not the minimum's.
        min.set(Calendar.HOUR_OF_DAY, 15);
        min.set(Calendar.MINUTE, 0);
        Calendar next = (Calendar) min.clone();
        next.add(Calendar.DATE, 1);
        next.set(Calendar.HOUR_OF_DAY, 10);
        TakingCarTimeDialog dialog = new TakingCarTimeDialog(activity);
        dialog.setTimeRange(min.getTimeInMillis(), min.getTimeInMillis() + 30 * 86400000L, next.getTimeInMillis());
        dialog.show();
        idle();
        assertEquals(dialog.formatDate(next), Wheels.current(dialog.findViewById(R.id.date_wv)));
    }

    /** A date dialog over 2020-03-15 to 2022-08-10 whose confirmed date goes to picked. */
    private DateWheelDialog dateDialog2020To2022() {
        Calendar start = Calendar.getInstance();
        // Calendar.set with year, month and day keeps the current time of day and takes a
        // zero-based month. The listener reports months one-based, as the 2022-8-10 result shows.
        start.set(2020, Calendar.MARCH, 15);
        Calendar end = Calendar.getInstance();
        end.set(2022, Calendar.AUGUST, 10);
        DateWheelDialog dialog = new DateWheelDialog(activity);
        dialog.setDateRange(start.getTimeInMillis(), end.getTimeInMillis());
        dialog.setOnDateSelectedListener((y, m, d) -> picked.add(y + "-" + m + "-" + d));
        return dialog;
    }

    @Test
    public void dateWheelKeepsTheDayInsideTheRange() {
        DateWheelDialog dialog = dateDialog2020To2022();
        // setDate takes a one-based month, so 3 is March.
        dialog.setDate(2020, 3, 20);
        dialog.show();
        idle();
        WheelView year = dialog.findViewById(R.id.year_wv);
        WheelView month = dialog.findViewById(R.id.month_wv);
        WheelView day = dialog.findViewById(R.id.day_wv);
        // Years 2020 to 2022 give 3 entries. 2020 starts in March, giving 10 months, and March 15
        // to 31 gives 17 days.
        assertEquals(3, Wheels.count(year));
        assertEquals(10, Wheels.count(month));
        assertEquals(17, Wheels.count(day));
        assertEquals("20", Wheels.current(day));

        Wheels.turn(year, 1);
        Wheels.turn(month, 1);
        // In 2021, not a leap year, the month reached is February with 28 days. Turning the day 40
        // steps stops at the last day instead of wrapping.
        assertEquals(28, Wheels.count(day));
        Wheels.turn(day, 40);
        assertEquals("28", Wheels.current(day));
        Wheels.turn(year, 1);
        // The range ends in August, so the 2022 month wheel has 8 entries.
        assertEquals(8, Wheels.count(month));
        Wheels.turn(day, 2);
        dialog.findViewById(R.id.confirm_btn).performClick();
        // Confirm reports the shown year, month and day, here 2022, January and 3.
        assertEquals(Arrays.asList("2022-1-3"), picked);
    }

    @Test
    public void dateWheelWithoutADateConfirmsTheRangesEndWhenTodayIsPastIt() {
        // With no setDate call the dialog starts from today, which lies after the range, so it
        // lands on the range's last day.
        DateWheelDialog dialog = dateDialog2020To2022();
        dialog.show();
        idle();
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(Arrays.asList("2022-8-10"), picked);
    }

    @Test
    public void driverAgeIsKeptAndShownNextTime() {
        // No age has been saved yet in this test, so the default comes back.
        assertEquals(DriverAgePickerDialog.DEFAULT_AGE, DriverAgePickerDialog.getDriverAge());
        DriverAgePickerDialog dialog = new DriverAgePickerDialog(activity);
        dialog.show();
        idle();
        WheelView wheel = dialog.findViewById(R.id.wheel_wv);
        // The first shown entry is the 30-65 band, and two steps back reach 28.
        assertEquals("30-65", Wheels.current(wheel));
        Wheels.turn(wheel, -2);
        dialog.findViewById(R.id.confirm_btn).performClick();
        // Confirm closes the dialog and saves the age, which is read back through the static
        // getter.
        assertFalse(dialog.isShowing());
        assertEquals(28, DriverAgePickerDialog.getDriverAge());

        // A new instance starts on the saved age, so the choice outlives the dialog that made it.
        DriverAgePickerDialog again = new DriverAgePickerDialog(activity);
        again.show();
        idle();
        assertEquals("28", Wheels.current(again.findViewById(R.id.wheel_wv)));
    }
}
