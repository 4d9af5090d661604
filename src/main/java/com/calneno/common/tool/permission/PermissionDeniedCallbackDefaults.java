/*
 * Keeps the default onDeniedResult forwarding outside the interface, so an override can still call
 * it.
 */
package com.calneno.common.tool.permission;

import java.util.List;

/**
 * The default behaviour of {@link PermissionDeniedCallback}.
 */
public final class PermissionDeniedCallbackDefaults {

    private PermissionDeniedCallbackDefaults() {
    }

    /** Passes the refusal on to onDenied. */
    public static void onDeniedResult(PermissionDeniedCallback callback, List<String> deniedPermissions,
                                      boolean neverAskAgain, boolean allDenied) {
        // allDenied is dropped here, so onDenied sees only the list and neverAskAgain.
        callback.onDenied(deniedPermissions, neverAskAgain);
    }
}
