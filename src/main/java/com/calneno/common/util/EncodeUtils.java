/*
 * Thin wrappers over android.util.Base64: encoding emits one unbroken line, and decoding uses the
 * default flags.
 */
package com.calneno.common.util;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
public final class EncodeUtils {

    private EncodeUtils() {
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Decodes Base64 text; line breaks and spaces in it are ignored. */
    public static byte[] decode(String text) {
        // Malformed input throws IllegalArgumentException.
        return Base64.decode(text, Base64.DEFAULT);
    }
}
