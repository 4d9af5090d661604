/*
 * Static helpers that read and write String, boolean and long values in one private
 * SharedPreferences file. Each call reopens the file by name from the given Context, so no state
 * is kept between calls.
 */
package dravavex.voip.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persisted settings, in their own preferences file. Setting a String to null removes
 * the key, so the next get returns its default.
 */
public final class SettingUtils {

    /**
     * All values live under this file name, so renaming it leaves the settings already stored out
     * of reach.
     */
    private static final String PREFS_NAME = "dravavex_voip_settings";

    private SettingUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean get(Context context, String key, boolean defValue) {
        // SharedPreferences throws ClassCastException when the key holds a value of another type,
        // so each key must keep one type.
        return prefs(context).getBoolean(key, defValue);
    }

    public static long get(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void set(Context context, String key, String value) {
        if (value == null) {
            // apply() updates the in-memory copy at once and writes to disk later, so a get right
            // after the set already sees the change.
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public static void set(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void set(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
