/*
 * Reads a whole file into a string in the named charset, returning null instead of throwing.
 */
package com.zentafen.app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 文件读取
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * The whole file as text in the given charset; null when it is missing or unreadable.
     */
    public static String readString(File file, String charsetName) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB blocks until read returns -1, so the whole file is held in memory
            // before it is decoded.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(charsetName);
        } catch (Exception e) {
            // Unknown charset names and read errors also end here, giving null.
            return null;
        }
    }
}
