/*
 * Permission callback that starts a VoIP call through UrlRouter, using the callee and extra
 * captured at construction, once all requested permissions are granted. Partial grants go to the
 * library's default handling.
 */
package com.zentafen.app.util;

import android.content.Context;

import com.calneno.common.tool.permission.PermissionCallback;
import com.calneno.common.tool.permission.PermissionCallbackDefaults;

import java.util.List;

public final class PermissionGrantListener implements PermissionCallback {

    public final Context context;
    public final String callee;
    public final String extra;

    public PermissionGrantListener(Context context, String callee, String extra) {
        this.context = context;
        this.callee = callee;
        this.extra = extra;
    }

    @Override
    public final void onAllGranted(List list) {
        // The granted permission list is passed on to the router unchanged.
        UrlRouter.startVoipCall(this.context, this.callee, this.extra, list);
    }

    // 使用接口的默认实现
    @Override
    public void onGranted(List list, boolean all) {
        PermissionCallbackDefaults.onGranted(this, list, all);
    }
}
