/*
 * Wraps SharedPreferences and opens the default file by name through the app context on every
 * call. Writes use apply(), which updates the in-memory values at once and writes to disk in the
 * background. A read right after a put therefore sees the new value, but a process killed before
 * the disk write can lose it.
 */
package com.calneno.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage in the app's default shared preferences file (or a named one).
 */
public final class SpUtil {

    private static final String DEFAULT_NAME = "app_preferences";

    private SpUtil() {
    }

    public static SharedPreferences getPreferences() {
        return getPreferences(DEFAULT_NAME);
    }

    public static SharedPreferences getPreferences(String name) {
        // MODE_PRIVATE makes the file readable only by this app; Android caches the instance per
        // name, so opening it on every call costs little.
        return AppContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        // Reading a key that was stored as another type throws ClassCastException; the default is
        // used only when the key is absent.
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }

    public static void remove(String key) {
        // Removing a key that is absent changes nothing.
        getPreferences().edit().remove(key).apply();
    }
}
