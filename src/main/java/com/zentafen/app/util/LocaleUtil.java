/*
 * Reads the country and language of the device's preferred locale, lower-casing the country so
 * callers can compare it with fixed codes.
 */
package com.zentafen.app.util;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Country and language of the device's first locale. The sign-in screens use the country to pick
 * the default dialing code (tw 886, hk 852, mo 853, otherwise 86).
 */
public class LocaleUtil {

    private LocaleUtil() {
    }

    private static Locale currentLocale() {
        // The first entry of the system locale list is the user's top choice; a null or empty list
        // falls back to the JVM default locale.
        LocaleList locales = LocaleList.getDefault();
        if (locales != null && !locales.isEmpty()) {
            return locales.get(0);
        }
        return Locale.getDefault();
    }

    /**
     * ISO 3166 country code in lower case, e.g. "cn", "hk"; "" when the locale has none.
     */
    public static String getCountryCode() {
        String country = currentLocale().getCountry();
        return country == null ? "" : country.toLowerCase(Locale.ROOT);
    }

    /**
     * ISO 639 language code, e.g. "zh", "en".
     */
    public static String getLanguage() {
        String language = currentLocale().getLanguage();
        return language == null ? "" : language;
    }
}
