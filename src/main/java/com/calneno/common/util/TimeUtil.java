/*
 * Keeps an app clock corrected by a server offset, and formats, parses and compares dates.
 * syncTime stores server time minus device time once a server time is known. currentTimeMillis and
 * getCalendar add that offset to every reading, while the other methods work only on the
 * millisecond values they are given. Formatting and parsing build a new SimpleDateFormat for each
 * call, so no formatter is shared between threads.
 */
package com.calneno.common.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's clock, which follows the server's time once {@link #syncTime(long)} was called, and
 * date formatting and parsing.
 */
public final class TimeUtil {

    /** Server time minus device time, in ms. */
    private static volatile long sOffset;

    private TimeUtil() {
    }

    /** Takes the server's current time (ms); later readings keep its offset to the device clock. */
    public static void syncTime(long serverTimeMillis) {
        // A zero or negative value leaves the previous offset in place.
        if (serverTimeMillis > 0) {
            // Example: a server time of 1,000,500 while the device reads 1,000,000 gives an offset
            // of 500, and later readings add 500. The field is volatile, so a sync on one thread
            // is seen by readers on others.
            sOffset = serverTimeMillis - System.currentTimeMillis();
        }
    }

    /** The current time in ms, corrected to the server's clock. */
    public static long currentTimeMillis() {
        // Before any sync the offset is 0, and this equals the device clock.
        return System.currentTimeMillis() + sOffset;
    }

    /** A calendar (default time zone) set to {@link #currentTimeMillis()}. */
    public static Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis());
        return calendar;
    }

    public static String format(long millis, String pattern) {
        return format(millis, pattern, TimeZone.getDefault(), Locale.getDefault());
    }

    public static String format(long millis, String pattern, TimeZone timeZone) {
        return format(millis, pattern, timeZone, Locale.getDefault());
    }

    public static String format(long millis, String pattern, Locale locale) {
        return format(millis, pattern, TimeZone.getDefault(), locale);
    }

    private static String format(long millis, String pattern, TimeZone timeZone, Locale locale) {
        // An invalid pattern throws IllegalArgumentException from the SimpleDateFormat
        // constructor.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    /** The text read with the pattern in the default time zone, in ms; 0 when it doesn't parse. */
    public static long parse(String text, String pattern) {
        return parse(text, pattern, TimeZone.getDefault());
    }

    /** The text read with the pattern in the time zone, in ms; 0 when it doesn't parse. */
    public static long parse(String text, String pattern, TimeZone timeZone) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(pattern)) {
            return 0;
        }
        // Locale.US fixes month and weekday names, so English text parses whatever the device
        // language is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        // Non-lenient parsing rejects out-of-range fields: "2024-02-30" with yyyy-MM-dd gives 0
        // instead of rolling over into March. Text left after a match is ignored, so
        // "2024-01-01xyz" still parses.
        format.setLenient(false);
        try {
            Date date = format.parse(text);
            return date == null ? 0 : date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Calendar days from the day of start to the day of end (default time zone); negative when end's day is earlier. */
    public static int daysBetween(long start, long end) {
        return daysBetween(start, end, TimeZone.getDefault());
    }

    /** Calendar days from the day of start to the day of end in the time zone; negative when end's day is earlier. */
    public static int daysBetween(long start, long end, TimeZone timeZone) {
        // Example in UTC: 23:00 on one day to 01:00 on the next is two hours, yet gives 1, because
        // whole local days are compared.
        return (int) (dayNumber(end, timeZone) - dayNumber(start, timeZone));
    }

    /** Days since the epoch of the local day that holds the time. */
    private static long dayNumber(long millis, TimeZone timeZone) {
        // Adding the zone offset shifts the instant to local wall time before dividing by
        // 86,400,000 ms. floorDiv puts times before 1970 on the earlier day, so -1 ms gives day -1
        // rather than 0.
        return Math.floorDiv(millis + timeZone.getOffset(millis), 86400000L);
    }

    /** The span in days with its fraction: 36 hours give 1.5. */
    public static double exactDaysBetween(long start, long end) {
        // Uses no calendar or time zone: pure elapsed time, negative when end comes before start.
        return (end - start) / 86400000.0;
    }

    /** The span in hours, a started hour counting as a whole one: 2h01m gives 3. */
    public static long getDuration(long start, long end) {
        // Example: 2h01m is 7,260,000 ms, or about 2.017 hours, and the ceiling gives 3; exactly
        // 2h gives 2. A negative span rounds toward zero, so -1.5 hours gives -1.
        return (long) Math.ceil((end - start) / 3600000.0);
    }

    /** Calendar months from the month of start to the month of end in the time zone. */
    public static int monthsBetween(Date start, Date end, TimeZone timeZone) {
        Calendar c1 = Calendar.getInstance(timeZone);
        c1.setTime(start);
        Calendar c2 = Calendar.getInstance(timeZone);
        c2.setTime(end);
        // Only year and month count, so Jan 31 to Feb 1 gives 1 and Jan 1 to Jan 31 gives 0.
        // Months are 0-based, which does not affect the difference.
        return (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12
                + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
    }

    /** The weekday of the time (default time zone), Monday 1 through Sunday 7. */
    public static int getDayOfWeek(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 to Saturday 7; subtracting 1 makes Monday 1 and Saturday 6,
        // and Sunday moves to 7.
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    /** Whether both times fall on the same calendar day (default time zone). */
    public static boolean isSameDay(long millis1, long millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);
        // Both year and day of year must match, since a day-of-year number repeats every year.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
