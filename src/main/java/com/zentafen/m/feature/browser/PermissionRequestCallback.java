/*
 * Routes permission-helper denials back into the WebView permission flow. It holds the chrome
 * client, a resource map and the pending PermissionRequest, and passes them with the denied list
 * to BrowserChromeClient.dispatchPermissionCheck.
 */
package com.zentafen.m.feature.browser;

import android.webkit.PermissionRequest;

import androidx.collection.ArrayMap;

import com.calneno.common.tool.permission.PermissionDeniedCallback;
import com.calneno.common.tool.permission.PermissionDeniedCallbackDefaults;

import java.util.List;

/**
 * description: WebView权限请求回调
 */
public final class PermissionRequestCallback implements PermissionDeniedCallback {
    /**
     * All three are fixed at construction, so each instance serves a single PermissionRequest.
     */
    public final BrowserChromeClient host;
    public final ArrayMap resourceMap;
    public final PermissionRequest request;

    public PermissionRequestCallback(BrowserChromeClient host, ArrayMap resourceMap, PermissionRequest request) {
        this.host = host;
        this.resourceMap = resourceMap;
        this.request = request;
    }

    @Override
    public void onDeniedResult(List deniedList, boolean deniedForever, boolean dialogShown) {
        // Passes this instance to PermissionDeniedCallbackDefaults, leaving the full-result
        // handling to that helper.
        PermissionDeniedCallbackDefaults.onDeniedResult(this, deniedList, deniedForever, dialogShown);
    }

    @Override
    public final void onDenied(List deniedList, boolean neverAskAgain) {
        // Denials go back to the chrome client together with the original request.
        BrowserChromeClient.dispatchPermissionCheck(this.host, this.resourceMap, this.request, deniedList, neverAskAgain);
    }
}
