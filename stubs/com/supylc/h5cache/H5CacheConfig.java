/*
 * Stand-in for the H5 resource cache library com.supylc.h5cache (not published on Maven Central):
 * the installed cache configuration (directory, disk limit, cookies and timeouts for fetching,
 * which URLs to keep) and its logger. Nothing is cached until a configuration is installed.
 */
package com.supylc.h5cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public final class H5CacheConfig {

    private static final String TAG = "H5Cache";

    private static volatile H5CacheConfig installed;
    private static volatile Logger logger;

    final File cacheDir;
    final long maxDiskBytes;
    final CacheRules rules;
    final OkHttpClient client;

    private H5CacheConfig(Builder builder) {
        cacheDir = builder.cacheDir != null ? builder.cacheDir
                : new File(builder.context.getCacheDir(), "h5cache");
        maxDiskBytes = builder.maxDiskBytes;
        rules = builder.rules;
        OkHttpClient.Builder http = new OkHttpClient.Builder()
                .connectTimeout(builder.connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeoutSeconds, TimeUnit.SECONDS);
        if (builder.cookieJar != null) {
            http.cookieJar(builder.cookieJar);
        }
        client = http.build();
    }

    /**
     * The installed configuration, or null while the cache is off.
     */
    public static H5CacheConfig getInstance() {
        return installed;
    }

    public static void setLogger(Logger logger) {
        H5CacheConfig.logger = logger;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    static void log(String message) {
        Logger l = logger;
        if (l != null) {
            l.log(TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }

    public interface Logger {
        void log(String tag, String message);
    }

    public static final class Builder {
        private final Context context;
        private File cacheDir;
        private CookieJar cookieJar;
        private long maxDiskBytes = 50L * 1024 * 1024;
        private int connectTimeoutSeconds = 10;
        private int readTimeoutSeconds = 10;
        private CacheRules rules;

        private Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder cacheDir(String path) {
            cacheDir = new File(path);
            return this;
        }

        /**
         * Cookies sent when the cache fetches a resource (the app's login).
         */
        public Builder cookieJar(CookieJar cookieJar) {
            this.cookieJar = cookieJar;
            return this;
        }

        public Builder maxDiskSize(int bytes) {
            maxDiskBytes = bytes;
            return this;
        }

        public Builder connectTimeout(int seconds) {
            connectTimeoutSeconds = seconds;
            return this;
        }

        public Builder readTimeout(int seconds) {
            readTimeoutSeconds = seconds;
            return this;
        }

        public Builder rules(CacheRules rules) {
            this.rules = rules;
            return this;
        }

        /**
         * Makes this the cache's configuration from now on.
         */
        public H5CacheConfig install() {
            H5CacheConfig config = new H5CacheConfig(this);
            //noinspection ResultOfMethodCallIgnored
            config.cacheDir.mkdirs();
            installed = config;
            log("installed: " + config.cacheDir + ", max " + config.maxDiskBytes + " bytes");
            return config;
        }
    }
}
