package com.zentafen.app.util;

import android.view.View;

import com.calneno.common.tool.permission.PermissionListener;
import com.calneno.common.tool.permission.PermissionListenerDefaults;

import java.util.List;

public final class ViewPermissionListener implements PermissionListener {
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
        PermissionListenerDefaults.onGranted(this, permissions, all);
    }
}
