/*
 * Receives the granted permissions. Only onAllGranted has to be implemented; the default onGranted
 * forwards through PermissionCallbackDefaults.
 */
package com.calneno.common.tool.permission;

import java.util.List;

/**
 * Told which of the requested permissions were granted. {@link #onGranted} comes whenever some
 * were; by default it passes on to {@link #onAllGranted} when all were.
 */
public interface PermissionCallback {

    void onAllGranted(List<String> grantedPermissions);

    default void onGranted(List<String> grantedPermissions, boolean all) {
        PermissionCallbackDefaults.onGranted(this, grantedPermissions, all);
    }
}
