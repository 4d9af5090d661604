/*
 * Works out where files live: shared external storage, its public directories, and the app's own
 * files directory, chosen by whether external storage is mounted. getTargetFile builds on
 * getStorageRootDir and creates its "received" folder on demand. The class is non-final with a
 * protected constructor, so subclasses can add folders next to these statics.
 */
package com.calneno.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps and finds files. Subclasses add the app's own folders.
 */
public class PathUtils {

    protected PathUtils() {
    }

    /**
     * Whether the app runs under scoped storage (Android 10 and later without legacy storage), where
     * shared files are reached through content URIs rather than paths.
     */
    public static boolean isScopedStorage() {
        // isExternalStorageLegacy exists only from Android 10; the SDK check short-circuits first,
        // so it is never called on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts; read-only, removed or unmounted states are treated as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The shared storage's root path, e.g. /storage/emulated/0. */
    @SuppressWarnings("deprecation")
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The shared directory of the type, e.g. Environment.DIRECTORY_DCIM. */
    @SuppressWarnings("deprecation")
    public static File getPublicDirectory(String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /**
     * The root of the app's own files on storage: its external files directory, or its internal
     * files directory when there is no external storage.
     */
    public static String getStorageRootDir() {
        Context context = AppContextHolder.getContext();
        // getExternalFilesDir can itself return null when storage is not ready, which also falls
        // back to the internal files directory.
        File dir = isExternalStorageAvailable() ? context.getExternalFilesDir(null) : null;
        // Either path is a directory private to the app.
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /** The app's private data directory (internal storage, always there). */
    public static String getAppDataDir() {
        return AppContextHolder.getContext().getFilesDir().getAbsolutePath();
    }

    /** The file of that name in the app's folder for files taken in from other apps. */
    public static File getTargetFile(String fileName) {
        // The folder sits under getStorageRootDir, so it moves between external and internal
        // storage as the mount state changes.
        File dir = new File(getStorageRootDir(), "received");
        if (!dir.exists()) {
            // The result of mkdirs is ignored; if it fails, the returned File names a path in a
            // missing folder and writing to it fails later.
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }
}
