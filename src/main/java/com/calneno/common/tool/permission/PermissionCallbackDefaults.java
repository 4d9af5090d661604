/*
 * Keeps the default onGranted logic outside the interface, so an implementation that overrides
 * onGranted can still call it explicitly.
 */
package com.calneno.common.tool.permission;

import java.util.List;

/**
 * The default behaviour of {@link PermissionCallback}, for implementations that override it and
 * still want it.
 */
public final class PermissionCallbackDefaults {

    private PermissionCallbackDefaults() {
    }

    /** Calls onAllGranted when every requested permission was granted. */
    public static void onGranted(PermissionCallback callback, List<String> grantedPermissions, boolean all) {
        // When some permission was refused, onAllGranted is skipped, and only an override of
        // onGranted sees the partial grant.
        if (all) {
            callback.onAllGranted(grantedPermissions);
        }
    }
}
