/*
 * Converts Chinese text to lower-case ASCII pinyin without spaces, using one cached ICU
 * transliterator.
 */
package com.calneno.common.util;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Chinese text to pinyin (ASCII letters, tone marks dropped), with ICU's Han-Latin transform.
 */
public final class PinyinUtil {

    private static Transliterator sTransliterator;

    private PinyinUtil() {
    }

    /** E.g. "中国" gives "zhongguo"; other characters pass through lower-cased. */
    public static synchronized String toPinyin(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (sTransliterator == null) {
            // Created on first use and reused afterwards; the method is synchronized because every
            // caller shares this one instance.
            sTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        // The transform separates syllables with spaces, and removing them joins the words.
        // Locale.ROOT keeps lower-casing independent of the device language, so Turkish rules, for
        // example, do not change "I".
        return sTransliterator.transliterate(text).replace(" ", "").toLowerCase(Locale.ROOT);
    }
}
