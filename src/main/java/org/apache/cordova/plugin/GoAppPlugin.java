/*
 * Sends the user to system settings or an app store page on request from web content.
 * "base_openAppSetting" requests the notification permission when the origin is "notification",
 * opens the general settings screen for "home", and opens this app's details page for any other
 * value. "openAppMarket" opens the store page for the package in index 0 and reports success only
 * if it opened.
 */
package org.apache.cordova.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.util.AppMarketUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.json.JSONException;

public class GoAppPlugin extends BasePlugin {
    /**
     * Request code passed to startActivityForResult when settings are opened.
     */
    private static final int REQUEST_CODE_GO_SETTINGS = 10000;
    private static final int REQUEST_CODE_GO_NOTIFICATION = 10086;

    private static final String NOTIFICATION = "notification";

    private void goSettings(String origin) {
        Intent intent;
        try {
            if ("home".equals(origin)) {
                intent = new Intent(Settings.ACTION_SETTINGS);
            } else {
                intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
            }

        } catch (Exception e) {
            // If building the details intent throws, the general settings screen is used instead.
            intent = new Intent(Settings.ACTION_SETTINGS);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.startActivityForResult(this, intent, REQUEST_CODE_GO_SETTINGS);
    }

    private void requestNotificationPermission(Context context, boolean ack) {
        PermissionBuilder builder = PermissionBuilder.with(context);
        // ack() is applied only when requested; the shown call site always passes false.
        if (ack) {
            builder.ack();
        }

        builder.notification()
                .request();
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        switch (action) {
            case "base_openAppSetting":
                String origin = args.optString(0);

                if (NOTIFICATION.equals(origin)) {
                    requestNotificationPermission(cordova.getActivity(), false);
                } else {
                    goSettings(origin);
                }
                // Success is sent at once, not after the user returns or the permission is
                // decided.
                success(action, PluginResponse.success().toString());
                break;
            case "openAppMarket":
                String packageName = args.optString(0);
                if (TextUtils.isEmpty(packageName)) {
                    success(action, PluginResponse.error().toString());
                    break;
                }

                // Exceptions from openMarket count as failure, so an error response is sent
                // instead of the exception propagating.
                boolean suc = false;
                try {
                    suc = AppMarketUtils.openMarket(cordova.getActivity(), packageName);
                } catch (Exception e) {
                }
                success(action, (suc ? PluginResponse.success() : PluginResponse.error()).toString());
                break;
            default:
                result = super.execute(action, args, callbackContext);
                break;
        }
        return result;
    }
}
