/*
 * Wraps ActivityCompat's rationale check so callers need only an activity and a permission name.
 */
package com.calneno.common.tool.permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Questions about permissions that need an activity.
 */
public final class PermissionChecker {

    private PermissionChecker() {
    }

    /**
     * Whether the system advises explaining the permission first: it was refused before, but not
     * for good.
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        // This is false both before the first request and after a permanent refusal, so a false
        // answer alone does not tell the two apart.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
