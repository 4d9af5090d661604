/*
 * Receives refused permissions. Implementers need only onDenied, because the default
 * onDeniedResult forwards through PermissionDeniedCallbackDefaults.
 */
package com.calneno.common.tool.permission;

import java.util.List;

/**
 * Told which of the requested permissions were refused. neverAskAgain is true when the system
 * will not ask again for at least one of them (only the settings page can grant it).
 * {@link #onDeniedResult} also says whether every requested permission was refused; by default it
 * passes on to {@link #onDenied}.
 */
public interface PermissionDeniedCallback {

    void onDenied(List<String> deniedPermissions, boolean neverAskAgain);

    /**
     * Override this to tell a partial refusal from a full one; allDenied is true only when nothing
     * at all was granted.
     */
    default void onDeniedResult(List<String> deniedPermissions, boolean neverAskAgain, boolean allDenied) {
        PermissionDeniedCallbackDefaults.onDeniedResult(this, deniedPermissions, neverAskAgain, allDenied);
    }
}
