/*
 * Reads the build's distribution channel from the application manifest meta-data once and caches
 * it in a static field. It falls back to the default channel whenever the value is missing, empty
 * or unreadable.
 */
package com.zentafen.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.calneno.common.util.AppContextHolder;

/**
 * Distribution channel of this build, read once from the manifest meta-data "CHANNEL" (set per
 * store build). Builds without it report {@link #DEFAULT_CHANNEL}.
 */
public class ChannelUtil {
    public static final String META_CHANNEL = "CHANNEL";
    public static final String DEFAULT_CHANNEL = "official";

    private static String channel;

    private ChannelUtil() {
    }

    /**
     * Synchronized so that concurrent first calls read the manifest only once. Whatever the first
     * call gets, including the default when no context exists yet, is kept for the rest of the
     * process.
     */
    public static synchronized String getChannel() {
        if (channel == null) {
            channel = readChannel(AppContextHolder.getContext());
        }
        return channel;
    }

    private static String readChannel(Context context) {
        if (context == null) {
            return DEFAULT_CHANNEL;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                // The meta-data is read as an Object and turned into text with String.valueOf,
                // because a value written only in digits is stored as a number rather than a
                // String.
                Object value = meta.get(META_CHANNEL);
                if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
                    return String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
        return DEFAULT_CHANNEL;
    }
}
