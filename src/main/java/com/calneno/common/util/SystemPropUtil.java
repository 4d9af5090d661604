/*
 * Reads an Android system property by reflection on the hidden SystemProperties class.
 */
package com.calneno.common.util;

import android.annotation.SuppressLint;

/**
 * Reads system properties (android.os.SystemProperties).
 */
public final class SystemPropUtil {

    private SystemPropUtil() {
    }

    /** The property's value; empty when it is unset or can't be read. */
    @SuppressLint("PrivateApi")
    public static String getProp(String name) {
        try {
            // The two-argument get is called with "" as its default, so an unset property comes
            // back empty.
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, name, "");
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            // A reflection failure, such as the class or method being absent or blocked, also
            // gives an empty string, so callers cannot tell an unset property from an unreadable
            // one.
            return "";
        }
    }
}
