/*
 * Snaps millisecond times to a minute grid counted from local midnight of the same day: to the
 * nearest step, up, or down. The up and down forms take their step from LocalStorage.
 */
package com.zentafen.app.util;

import com.zentafen.m.model.LocalStorage;

import java.util.Calendar;

/**
 * Snaps rent-car times to the minute grid of the local day. The grid step for pick-up and drop-off
 * times is LocalStorage's granularityOfRentCarMinute.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Rounds to the nearest whole step of the given minutes: 15:20 with 60 gives 15:00, 10:40 gives 11:00. */
    public static long roundToMinutes(long millis, int minutes) {
        long step = minutes * 60000L;
        // A zero or negative step returns the time unchanged instead of dividing by zero.
        if (step <= 0) {
            return millis;
        }
        long dayStart = startOfDay(millis);
        return dayStart + (millis - dayStart + step / 2) / step * step;
    }

    /** Moves the time up to the next grid step (kept when already on one), so an earliest time is never in the past. */
    public static long alignStartTime(long millis) {
        long step = gridStep();
        long dayStart = startOfDay(millis);
        // Adding step - 1 ms before the whole division rounds up. With a 15-minute step, 10:01
        // becomes 10:15 and 10:15:00.000 stays.
        return dayStart + (millis - dayStart + step - 1) / step * step;
    }

    /** Moves the time down to its grid step, the value the minute wheels show for it. */
    public static long normalizeTime(long millis) {
        long step = gridStep();
        long dayStart = startOfDay(millis);
        return dayStart + (millis - dayStart) / step * step;
    }

    private static long gridStep() {
        int granularity = LocalStorage.getInstance().granularityOfRentCarMinute;
        // A granularity of zero or less becomes a one-minute step.
        return Math.max(1, granularity) * 60000L;
    }

    public static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
