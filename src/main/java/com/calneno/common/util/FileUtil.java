/*
 * Deletes files and whole directory trees, and checks that a path names a readable, non-empty
 * file. deleteFile and deleteAllInDir call each other: deleteFile first empties a directory
 * through deleteAllInDir, which calls deleteFile on every child. A tree is therefore removed
 * depth-first before its own directory is deleted.
 */
package com.calneno.common.util;

import android.text.TextUtils;

import java.io.File;

/**
 * File deletion and path checks.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /** Deletes the file or directory (with its content); true when it is gone afterwards. */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            // The result is ignored here; if a child survives, the delete() below fails on the
            // non-empty directory and that false is returned.
            deleteAllInDir(file);
        }
        // A file that is already gone counts as success, so deleting the same path twice returns
        // true both times.
        return !file.exists() || file.delete();
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    /** Deletes everything inside the directory, keeping the directory; true when all went. */
    public static boolean deleteAllInDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            // Null or a missing path means nothing is left to delete (true); an existing plain
            // file gives false because it is not a directory.
            return dir == null || !dir.exists();
        }
        boolean ok = true;
        // listFiles gives null on an I/O error or lack of permission; the loop is then skipped and
        // true is returned.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // &= rather than && so one failed child does not stop the rest from being tried.
                ok &= deleteFile(f);
            }
        }
        return ok;
    }

    /** Whether the path names an existing, readable, non-empty file. */
    public static boolean isPathValid(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead() && file.length() > 0;
    }
}
