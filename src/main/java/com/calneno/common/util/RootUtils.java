/*
 * Guesses whether the device is rooted from two signs: the build's signing tags, and an su binary
 * or Superuser app in common install paths.
 */
package com.calneno.common.util;

import android.os.Build;

import java.io.File;

/**
 * Signs that the device is rooted.
 */
public final class RootUtils {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    private RootUtils() {
    }

    /** A test-keys build, or an su binary (or Superuser app) in one of the usual places. */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        // test-keys marks a build signed with test keys instead of release keys.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // The first path found ends the search. Finding none, with no test tags, gives false,
            // which does not prove the device is unrooted.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
