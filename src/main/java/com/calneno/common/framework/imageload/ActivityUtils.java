/*
 * Null-safe check for whether an activity is finishing or already destroyed, so image loads are
 * not started against it.
 */
package com.calneno.common.framework.imageload;

import android.app.Activity;

/**
 * Activity checks for image loading.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * True when the activity is finishing or destroyed, when Glide must not be started for it.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
