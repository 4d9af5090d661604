/*
 * Parses decimal text into an int or a long and returns a fallback instead of throwing.
 */
package com.calneno.common.util;

/**
 * Number parsing that never throws.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /** The text as an int; 0 when it isn't one. */
    public static int parseInt(String text) {
        return parseInt(text, 0);
    }

    /** The text (surrounding spaces ignored) as an int; the default when it isn't one. */
    public static int parseInt(String text, int defValue) {
        if (text == null) {
            return defValue;
        }
        try {
            // trim lets " 42 " parse to 42; "4.2", "" and out-of-range text such as "3000000000"
            // throw here and give the default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /** The text (surrounding spaces ignored) as a long; 0 when it isn't one. */
    public static long parseLong(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            // The long range is wider, so "3000000000" parses here although parseInt rejects it; a
            // leading "+" is accepted by both.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
