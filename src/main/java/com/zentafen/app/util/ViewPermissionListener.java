/*
 * Connects a permission request to a view: when every requested permission is granted,
 * AppConfig.onPermissionsGranted receives the view and the permission list, while the
 * partial-grant callback is delegated to PermissionCallbackDefaults.onGranted.
 */
package com.zentafen.app.util;

import android.view.View;

import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionCallbackDefaults;

import java.util.List;

public final class ViewPermissionListener implements PermissionCallback {
    public final View view;

    public ViewPermissionListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAllGranted(List permissions) {
        AppConfig.onPermissionsGranted(view, permissions);
    }

    @Override
    public void onGranted(List permissions, boolean all) {
        PermissionCallbackDefaults.onGranted(this, permissions, all);
    }
}
