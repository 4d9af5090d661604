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
        if (serverTimeMillis > 0) {
            sOffset = serverTimeMillis - System.currentTimeMillis();
        }
    }

    /** The current time in ms, corrected to the server's clock. */
    public static long currentTimeMillis() {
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
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        format.setLenient(false);
        try {
            Date date = format.parse(text);
            return date == null ? 0 : date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Whether both times fall on the same calendar day (default time zone). */
    public static boolean isSameDay(long millis1, long millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
