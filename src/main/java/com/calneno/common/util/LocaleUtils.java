/*
 * Returns the locale that the app's resources are configured with, which can differ from the JVM
 * default.
 */
package com.calneno.common.util;

import android.content.Context;
import android.os.LocaleList;

import java.util.Locale;

/**
 * The locale the app runs in.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** The first locale of the context's configuration. */
    public static Locale getLocale(Context context) {
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        // An empty locale list falls back to the JVM default locale.
        return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
    }
}
