/*
 * Robolectric tests of the rent-car calendar screen, opened through its start method so the screen
 * reads the extras start really sends. Times come from daysAhead in a fixed default zone, the
 * month grid is driven by real touch events found by scanning each month view, and outcomes are
 * read from the finished screen's result intent or from the latest toast.
 */
package com.zentafen.m.feature.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.andexert.calendarlistview.library.SimpleMonthView;
import com.andexert.calendarlistview.library.model.PickDropCalendarBean;
import com.zentafen.m.R;
import com.zentafen.m.feature.rentcar.RentCarTimeWheelLayout;
import com.zentafen.m.feature.rentcar.Wheels;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

/** The rent-car calendar screen, started from its entry as a picking screen is. */
@RunWith(RobolectricTestRunner.class)
public class RentCarCalendarTest {
    private TimeZone zone;

    /**
     * Runs before each test so daysAhead and the screen count calendar days in the same zone,
     * whatever the machine's zone is.
     */
    @Before
    public void setZone() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(Wheels.SHANGHAI);
    }

    /**
     * Puts back the zone saved in setZone, so later tests in the same JVM see the machine's zone
     * again.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Today plus days, at the given hour on the hour in the default zone: daysAhead(2, 10) is
     * 10:00 two days from now.
     */
    private static long daysAhead(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static PickDropCalendarBean bean(long pick, long drop) {
        // Every bean allows 9:00 tomorrow to 18:00 sixty days on, pick-up at most 30 days ahead,
        // at most 240 hours of rental, and 08:00 to 20:00 at both ends; only pick and drop vary.
        return new PickDropCalendarBean().setStartTime(daysAhead(1, 9)).setEndTime(daysAhead(60, 18))
                .setPickUpTime(pick).setDropOffTime(drop).setMaxPickUpDays(30).setMaxHours(240)
                .setPickUpHours("08:00", "20:00").setDropOffHours("08:00", "20:00");
    }

    /** Opens the calendar from a screen through its entry; returns it with the screen. */
    private static RentCarCalendarActivity open(PickDropCalendarBean bean) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 7; the intent is then taken from what the host asked to start.
        RentCarCalendarActivity.start(host, bean, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        RentCarCalendarActivity calendar = Robolectric.buildActivity(RentCarCalendarActivity.class, intent).setup().get();
        idle();
        return calendar;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the day of millis in the month grid. */
    private static void tapDay(DayPickerView grid, long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(grid.getController().getCalendarBean().getStartTime());
        // One adapter item per month from the bean's start month, so the position is the month
        // distance: a day in the month after the start is position 1, across a year end too.
        grid.scrollToPositionWithOffset((c.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12
                + c.get(Calendar.MONTH) - first.get(Calendar.MONTH), 0);
        // Lays the list out again so the scrolled-to month view is a sized child before its cells
        // are searched.
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        for (int i = 0; i < grid.getChildCount(); i++) {
            SimpleMonthView month = (SimpleMonthView) grid.getChildAt(i);
            // Probes every 10 px from 5 px in, so every day cell larger than 10 px each way gets
            // hit.
            for (int y = 5; y < month.getHeight(); y += 10) {
                for (int x = 5; x < month.getWidth(); x += 10) {
                    SimpleMonthAdapter.CalendarDay day = month.getDayFromLocation(x, y);
                    if (day != null && day.year == c.get(Calendar.YEAR) && day.month == c.get(Calendar.MONTH)
                            && day.day == c.get(Calendar.DAY_OF_MONTH)) {
                        long t = SystemClock.uptimeMillis();
                        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                        // A down and an up at the same point, 50 ms apart, make one tap on that
                        // cell.
                        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("day not shown: " + c.getTime());
    }

    @Test
    public void pickedRangeAndTimesComeBackAsTheResult() {
        RentCarCalendarActivity screen = open(bean(daysAhead(2, 10), daysAhead(4, 10)));
        DayPickerView grid = screen.findViewById(R.id.pickerView);
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(daysAhead(60, 18));
        // Counted inclusively from the current month: an end two months after the current one
        // gives 2 + 1 = 3 items.
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH) + 1;
        assertEquals(months, grid.getAdapter().getItemCount());
        TextView dates = screen.findViewById(R.id.pickupDropOffDateTv);
        assertTrue(dates.getText().toString(), dates.getText().toString().contains("10:00"));

        tapDay(grid, daysAhead(5, 0));
        // One tapped day is only the pick-up date: the time wheels stay hidden and confirm
        // disabled.
        assertEquals(View.GONE, screen.findViewById(R.id.timeGroup).getVisibility());
        assertFalse(screen.findViewById(R.id.confirm).isEnabled());
        tapDay(grid, daysAhead(8, 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timeGroup).getVisibility());
        RentCarTimeWheelLayout pickWheels = screen.findViewById(R.id.pickupWheelLayout);
        RentCarTimeWheelLayout dropWheels = screen.findViewById(R.id.dropOffWheelLayout);
        // Hours 08 to 20 inclusive give 13 positions.
        assertEquals(13, Wheels.count(pickWheels.getHourWheelView()));
        // The result checked below expects these turns to set the drop-off time to 12:30.
        Wheels.turn(dropWheels.getHourWheelView(), 2);
        Wheels.turn(dropWheels.getMinuteWheelView(), 3);

        screen.findViewById(R.id.confirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The pick-up keeps the bean's 10:00 on the newly tapped day.
        assertEquals(daysAhead(5, 10), result.getLongExtra(RentCarCalendarActivity.EXTRA_PICK_UP_TIME, 0));
        assertEquals(daysAhead(8, 12) + 30 * 60000L, result.getLongExtra(RentCarCalendarActivity.EXTRA_DROP_OFF_TIME, 0));
    }

    @Test
    public void confirmRefusesRangesOutsideTheLimits() {
        // 10:00 to 11:00 ten days later is 241 hours, one over the limit.
        RentCarCalendarActivity tooLong = open(bean(daysAhead(2, 10), daysAhead(12, 11)));
        tooLong.findViewById(R.id.confirm).performClick();
        idle();
        assertFalse(tooLong.isFinishing());
        assertEquals("所选时间超出可选范围（最多240）", ShadowToast.getTextOfLatestToast());

        // Pick-up 33 days ahead is past the 30-day limit.
        RentCarCalendarActivity tooLate = open(bean(daysAhead(33, 10), daysAhead(34, 10)));
        tooLate.findViewById(R.id.confirm).performClick();
        idle();
        assertFalse(tooLate.isFinishing());
        assertEquals("所选时间超出可选范围（最多30）", ShadowToast.getTextOfLatestToast());

        // Equal times leave a gap of zero minutes.
        RentCarCalendarActivity tooShort = open(bean(daysAhead(2, 10), daysAhead(2, 10)));
        tooShort.findViewById(R.id.confirm).performClick();
        idle();
        assertFalse(tooShort.isFinishing());
        assertEquals("取还车时间间隔不能少于30分钟", ShadowToast.getTextOfLatestToast());

        // Exactly 240 hours is accepted, so the hour limit includes its bound.
        RentCarCalendarActivity inside = open(bean(daysAhead(2, 10), daysAhead(12, 10)));
        inside.findViewById(R.id.confirm).performClick();
        assertTrue(inside.isFinishing());
    }
}
