/*
 * Hashes text into a hex string.
 */
package com.calneno.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** The MD5 of the text (UTF-8) as 32 lower-case hex digits. */
    public static String hash(String text) {
        try {
            // Null text throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // & 0xff turns the signed byte into 0 to 255, so %02x always gives two digits;
                // byte -1 gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected; if it happens,
            // it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
