/*
 * Defines the contract each push channel implements, so that PushManager can start, stop and
 * identify channels without knowing their SDKs. Subclasses report results through PushManager's
 * static methods.
 */
package com.calneno.push;

import android.content.Context;

/**
 * One push channel (an SDK the app registers with), as seen by {@link PushManager}.
 */
public abstract class PushClient {

    /**
     * Each type carries the name string that getName returns.
     */
    public enum PushType {
        JPUSH("jpush"),
        OPPO("oppo"),
        MEIZU("meizu");

        private final String name;

        PushType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * PushManager uses the type to ask for notification settings and to tag every event it
     * forwards.
     */
    public abstract PushType getType();

    /** The channel's name as reported to the push backend, e.g. "jpush", "oppo". */
    public String getName() {
        return getType().getName();
    }

    /** Starts the SDK and registers; the registration id arrives at PushCallback.onReceiveRegisterResult. */
    public abstract void register(Context context);

    /** Stops receiving pushes on this channel. */
    public abstract void stop(Context context);

    /** The registration id, or "" before registration. */
    public abstract String getToken(Context context);

    /** The manifest meta-data value under key, or "". */
    protected static String getMetaData(Context context, String key) {
        try {
            // The manifest's meta-data is read through the package manager for this app's own
            // package.
            android.content.pm.ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(key);
                // Values are turned into strings, so a numeric meta-data value 12345 becomes
                // "12345".
                return value == null ? "" : String.valueOf(value);
            }
        } catch (Exception ignored) {
        }
        // A missing key, missing meta-data or any exception all yield an empty string.
        return "";
    }
}
