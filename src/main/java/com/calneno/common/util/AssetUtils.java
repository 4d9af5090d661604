/*
 * Reads a whole asset into a string through the application context.
 */
package com.calneno.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading the app's assets.
 */
public final class AssetUtils {

    private AssetUtils() {
    }

    /** The asset's text (UTF-8); null when it can't be read. */
    public static String readAsset(String name) {
        try (InputStream in = AppContextHolder.getContext().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies 8 KB chunks until read returns -1; an empty asset gives an empty string.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
