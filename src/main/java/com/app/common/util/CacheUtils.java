/*
 * Clears parts of the app's private storage: the cache, files and databases directories, shared
 * preferences, or all user data at once through ActivityManager. Directory paths come from the
 * context in AppContextHolder, and getAppDataDir supplies the data root on every API level.
 * cleanSharedPrefs empties each preference file through its editor instead of deleting the file.
 */
package com.app.common.util;

import com.calneno.common.util.SpUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.FileUtil;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * 缓存清理工具
 */
public final class CacheUtils {
    private CacheUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 清除App的UserData
     */
    public static void clearAppUserData() {
        ActivityManager manager = (ActivityManager) AppContextHolder.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        manager.clearApplicationUserData();
    }

    /**
     * 清除缓存
     *
     * @return {@code true}: 清除成功 {@code false}: 清除失败
     */
    public static boolean cleanCacheDir() {
        return FileUtil.deleteAllInDir(AppContextHolder.getContext().getCacheDir());
    }

    /**
     * 清除内部缓存
     */
    public static void cleanInternalData() {
        // Both results are ignored, so a failure in either step is invisible to the caller.
        cleanCacheDir();
        cleanSharedPrefs();
    }

    /**
     * 删除数据库
     *
     * @param name 数据库名
     */
    public static boolean deleteDatabaseByName(String name) {
        return AppContextHolder.getContext().deleteDatabase(name);
    }

    /**
     * 清除数据库缓存
     *
     * @return {@code true}: 清除成功 {@code false}: 清除失败
     */
    public static boolean cleanDatabases() {
        return FileUtil.deleteAllInDir(new File(getAppDataDir(AppContextHolder.getContext()), "databases"));
    }

    /**
     * 清除文件缓存
     *
     * @return {@code true}: 清除成功 {@code false}: 清除失败
     */
    public static boolean cleanFilesDir() {
        return FileUtil.deleteAllInDir(AppContextHolder.getContext().getFilesDir());
    }

    /**
     * 清除sp
     *
     * @return {@code true}: 清除成功 {@code false}: 清除失败
     */
    public static boolean cleanSharedPrefs() {
        File file = new File(getAppDataDir(AppContextHolder.getContext()), "shared_prefs");
        // A missing directory means there is nothing to clear and counts as success. An existing
        // non-directory, or a directory that lists as empty or unreadable, counts as failure.
        if (!file.exists()) {
            return true;
        }
        if (!file.isDirectory()) {
            return false;
        }
        File[] files = file.listFiles();
        if (null != files && files.length > 0) {
            for (File fileTmp : files) {
                if (fileTmp.exists() && fileTmp.isFile()) {
                    String fileName = fileTmp.getName();
                    // "settings.xml" gives the preference name "settings". A file named just
                    // ".xml" has endPos 0 and is skipped, as is any file with no ".xml" in its
                    // name.
                    int endPos = fileName.lastIndexOf(".xml");
                    if (endPos > 0) {
                        // apply writes asynchronously, so the method can return before the cleared
                        // values reach disk; the files themselves remain.
                        SpUtil.getPreferences(fileName.substring(0, endPos))
                                .edit()
                                .clear()
                                .apply();
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static File getAppDataDir(Context context) {
        // Before API 24 there is no getDataDir, so the parent of the files directory serves as the
        // data root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getDataDir();
        } else {
            return context.getFilesDir().getParentFile();
        }
    }
}
