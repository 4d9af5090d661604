/*
 * Stores API response strings on disk in a DiskLruCache kept in an ApiResponses folder under the
 * app's cache directory, capped at 10 MB. The singleton opens the cache once in its constructor.
 * If the context, the folder, the free-space check or the open step fails, diskCache stays null:
 * readCache then returns null, getAsync never calls back, writes do nothing and removeCache
 * returns false. Caller keys are MD5-hashed to 32-character hex names before they reach the cache,
 * and each entry holds the whole string in a single value slot. The async variants run the
 * synchronous calls on a new thread per call.
 */
package com.zentafen.m.network.xapi.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zentafen.m.common.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class ApiCacheManager {
    public static final String TAG = "ApiCacheManager";

    public interface ResultCallback {
        void onResult(String json);
    }

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, used both as the cache's size limit and as the free
     * space needed before the cache is opened.
     */
    private static final long MAX_CACHE_SIZE = 10 * 1024 * 1024;
    private static final int DEFAULT_VERSION = 0;
    private static final String CACHE_DIR_NAME = "ApiResponses";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ApiCacheManager instance;

    public static ApiCacheManager getInstance() {
        if (instance == null) {
            synchronized (ApiCacheManager.class) {
                if (instance == null) {
                    instance = new ApiCacheManager();
                }
            }
        }
        return instance;
    }

    private Context appContext;
    private DiskLruCache diskCache;

    private ApiCacheManager() {
        appContext = MainApplication.getInstance();
        if (appContext == null) return;
        File cacheDir = createCacheDir(appContext);
        if (cacheDir == null) return;
        // With 8 MB usable, for example, the check fails and the app runs without a disk cache.
        if (cacheDir.getUsableSpace() > MAX_CACHE_SIZE) {
            try {
                // The app's versionCode is passed as the cache version, and one value per entry is
                // requested, which is why reads and writes use index 0.
                diskCache = DiskLruCache.open(cacheDir, getAppVersion(appContext), 1, MAX_CACHE_SIZE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private File createCacheDir(Context context) {
        if (context == null) return null;

        File diskCacheDir = getDiskCacheDir(context, CACHE_DIR_NAME);
        if (diskCacheDir == null) return null;

        if (!diskCacheDir.exists()) {
            boolean result = diskCacheDir.mkdirs();
            // the message is built but never logged
            new StringBuilder().append("!diskCacheDir.exists() --- diskCacheDir.mkdirs()=").append(result);
        }
        return diskCacheDir;
    }

    /**
     * Each digest byte becomes two lowercase hex digits: byte 0x0A gives value 10, which is below
     * 0x10, so a leading 0 makes 0a. The 16-byte MD5 therefore yields 32 characters. Returns null
     * on failure, which callers treat as a miss.
     */
    private String md5Hex(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(key.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte aByte : bytes) {
                int value = (aByte & 0xFF);
                if (value < 0x10) builder.append("0");
                builder.append(Integer.toHexString(value));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private int getAppVersion(Context context) {
        if (context == null) return DEFAULT_VERSION;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) return DEFAULT_VERSION;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo != null ? packageInfo.versionCode : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DEFAULT_VERSION;
    }

    private File getDiskCacheDir(Context context, String uniqueName) {
        if (context == null || TextUtils.isEmpty(uniqueName)) return null;
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) return null;
        String cachePath = cacheDir.getPath();
        if (TextUtils.isEmpty(cachePath)) return null;
        return new File(cachePath + File.separator + uniqueName);
    }

    public String readCache(String key) {
        if (diskCache == null || TextUtils.isEmpty(key)) return null;
        String hex = md5Hex(key);
        if (TextUtils.isEmpty(hex)) return null;
        FileInputStream inputStream = null;
        ByteArrayOutputStream stream = null;
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(hex);
            if (snapshot == null) {
                return null;
            }
            // Copies the entry into memory in 1 KB chunks and decodes it with the platform default
            // charset, the same charset putCache uses to encode.
            inputStream = (FileInputStream) snapshot.getInputStream(0);
            stream = new ByteArrayOutputStream();
            int len = -1;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, len);
            }
            byte[] data = stream.toByteArray();
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void getAsync(final String key, final ResultCallback callback) {
        if (diskCache == null || TextUtils.isEmpty(key) || callback == null) return;
        // Each call starts its own thread, and the callback runs on that thread, not the main
        // thread, receiving null on a miss.
        new Thread() {
            @Override
            public void run() {
                String json = readCache(key);
                callback.onResult(json);
            }
        }.start();
    }

    public void putCache(String key, String value) {
        if (diskCache == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        // Recreates the ApiResponses folder if it was deleted after the cache was opened.
        if (createCacheDir(appContext) == null) return;
        String hex = md5Hex(key);
        if (TextUtils.isEmpty(hex)) return;
        DiskLruCache.Editor edit = null;
        OutputStream out = null;
        try {
            // Writes the whole value, commits the entry, then flushes the cache. Any exception
            // along the way is printed and the value is silently dropped.
            edit = diskCache.edit(hex);
            out = edit.newOutputStream(0);
            out.write(value.getBytes());
            out.flush();
            edit.commit();
            diskCache.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void putAsync(final String key, final String value) {
        if (diskCache == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        // Fire-and-forget: the caller gets no signal when or whether the write finished.
        new Thread() {
            @Override
            public void run() {
                putCache(key, value);
            }
        }.start();
    }

    public boolean removeCache(String key) {
        if (diskCache == null || TextUtils.isEmpty(key)) return false;
        String hex = md5Hex(key);
        if (TextUtils.isEmpty(hex)) return false;
        boolean result = false;
        try {
            // Returns false for a missing cache, an empty key or a hash failure, and also when
            // removal throws.
            result = diskCache.remove(hex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
