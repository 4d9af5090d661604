/*
 * Adapts WebView chrome callbacks for the Cordova-based browser. JavaScript confirm and alert
 * calls appear as native dialogs whose buttons settle the JsResult. Screen orientation is looked
 * up from the engine's current URL, and web camera and microphone requests are mapped to Android
 * runtime permissions. Alerts share the lastAlertMessage field, so an identical alert raised
 * within about 300 ms of the previous one being dismissed is confirmed without a dialog.
 * Permission requests go from onPermissionRequest through PermissionBuilder: grants are turned
 * back into web resource names in the callback, and denials are handed to
 * PermissionRequestCallback, while dispatchPermissionCheck is the static way back into
 * checkPermissions.
 */
package com.zentafen.m.feature.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.zentafen.m.R;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.tool.permission.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.LOG;
import org.apache.cordova.browser.client.XWebChromeClient;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.util.AppUrlUtils;

/**
 * 自定义的{@link SystemWebChromeClient}
 */
public class BrowserChromeClient extends XWebChromeClient {

    /**
     * Used both to build the dialogs and for the permission checks, so it must be able to host a
     * dialog.
     */
    private Context context;

    /**
     * Text of the most recently dismissed alert; it is reset to empty 300 ms after dismissal, so
     * it only suppresses quick repeats.
     */
    private String lastAlertMessage;

    public BrowserChromeClient(Context context, SystemWebViewEngine parentEngine) {
        super(parentEngine);
        this.context = context;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // The message is parsed as HTML, so markup such as <b> shows as styling rather than as
        // literal tags.
        Spanned spanned = Html.fromHtml(message);
        // Not cancelable, so the page's confirm() resolves only through one of the two buttons and
        // a back press cannot leave the JsResult pending.
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setMessage(spanned)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_confirm, (dialogInterface, i) -> {
                    result.confirm();
                    dialogInterface.dismiss();
                })
                .setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
                    result.cancel();
                    dialogInterface.dismiss();
                })
                .create().show();
        // Returning true tells WebView this dialog handles the call, so it shows none of its own
        // and waits for confirm or cancel on result.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
        // A null or empty message gets no dialog, and the page's alert call is cancelled.
        if (!TextUtils.isEmpty(message)) {
            // A repeat of the last dismissed text inside the 300 ms window is confirmed silently;
            // e.g. a page calling alert('x') twice in a row shows only one dialog.
            if (TextUtils.equals(lastAlertMessage, message)) {
                result.confirm();
            } else {
                Spanned spanned = Html.fromHtml(message);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(spanned);
                builder.setPositiveButton(R.string.btn_known, (dialog, u) -> dialog.dismiss());
                // Every way the dialog can close goes through this listener, so the page's alert()
                // always returns. The text is remembered here and forgotten 300 ms later.
                builder.setOnDismissListener(dialog -> {
                    lastAlertMessage = message;
                    result.confirm();
                    view.postDelayed(this::clearLastAlertMessage, 300);
                });
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        } else {
            result.cancel();
        }
        return true;
    }

    /**
     * 清除上一个弹框信息
     */
    private void clearLastAlertMessage() {
        // Reset to empty rather than null; any non-empty message differs from it, and empty
        // messages never reach the comparison.
        lastAlertMessage = "";
    }

    @Override
    public int getRequestedOrientation() {
        // Orientation follows whatever URL the parent engine currently has loaded, as resolved by
        // AppUrlUtils.
        return AppUrlUtils.getRequestedOrientation(parentEngine.getUrl());
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        try {
            String[] resources = request.getResources();
            // A request that names no resources is denied at once, so the page is not left
            // waiting.
            if (resources == null || resources.length < 1) {
                request.deny();
                return;
            }
            LOG.d("ZZCWebChromeClient", "onPermissionRequest: " + Arrays.toString(resources));
            // Keys are Android permissions and values are the web resources they stand for; e.g.
            // video plus audio capture yields CAMERA to RESOURCE_VIDEO_CAPTURE and RECORD_AUDIO to
            // RESOURCE_AUDIO_CAPTURE. Any other resource kind is left out.
            final ArrayMap<String, String> permissionMap = new ArrayMap<>();
            for (String resource : resources) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    permissionMap.put(Manifest.permission.CAMERA, resource);
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    permissionMap.put(Manifest.permission.RECORD_AUDIO, resource);
                }
            }
            // Denied when none of the requested resources maps to a permission.
            if (permissionMap.isEmpty()) {
                request.deny();
                return;
            }
            PermissionBuilder.with(context)
                    .permissions(new ArrayList<>(permissionMap.keySet()))
                    .onGranted(new PermissionCallback() {
                        @Override
                        public void onAllGranted(@NonNull List<String> grantedPermissions) {
                        }

                        @Override
                        public void onGranted(@NonNull List<String> grantedPermissions, boolean
                                all) {
                            // Each granted Android permission is mapped back to its web resource;
                            // e.g. if only CAMERA is granted out of CAMERA and RECORD_AUDIO, the
                            // page gets just RESOURCE_VIDEO_CAPTURE.
                            String[] resources = new String[grantedPermissions.size()];
                            for (int i = 0; i < grantedPermissions.size(); i++) {
                                String permission = grantedPermissions.get(i);
                                String resource = permissionMap.get(permission);
                                resources[i] = resource;
                            }
                            request.grant(resources);
                        }
                    })
                    .onDenied(new PermissionRequestCallback(this, permissionMap, request))
                    .request();
        } catch (Exception e) {
            // Any exception during mapping or requesting denies the request rather than leaving it
            // unanswered.
            request.deny();
        }
    }

    /**
     * Static entry that lets the denial callback reach the private checkPermissions of a given
     * client.
     */
    public static void dispatchPermissionCheck(BrowserChromeClient me, ArrayMap<String, String>
            permissionMap, PermissionRequest request, List<String> deniedPermissions, boolean
            doNotAskAgain) {
        me.checkPermissions(permissionMap, request, deniedPermissions, doNotAskAgain);
    }

    private void checkPermissions(ArrayMap<String, String> permissionMap, PermissionRequest
            request, List<String> deniedPermissions, boolean doNotAskAgain) {
        // If any one of the mapped permissions is already held, this returns without answering the
        // request; only when none is held is it denied.
        for (String permission : permissionMap.keySet()) {
            if (PermissionBuilder.hasPermissions(context, permission)) {
                return;
            }
        }
        request.deny();
    }

}
