/*
 * Writes a string to a file in one go, reporting success as a boolean instead of throwing.
 */
package com.calneno.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writing text files.
 */
public final class FileIoUtils {

    private FileIoUtils() {
    }

    /**
     * Writes the text as UTF-8, replacing the file's content and creating its directory when
     * needed. Returns whether it was written.
     */
    public static boolean writeString(File file, String content) {
        if (file == null || content == null) {
            return false;
        }
        File dir = file.getParentFile();
        // Creates missing parent directories first; if that fails, nothing is written.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // Append false truncates any old content, so empty text leaves an empty file.
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
