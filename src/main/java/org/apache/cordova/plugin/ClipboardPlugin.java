/*
 * Exposes the clipboard to web content: "setNativeClipboard" copies index 0 and can toast index 1,
 * while "getNativeClipboard" returns the clipboard text in a success response.
 */
package org.apache.cordova.plugin;

import android.text.TextUtils;

import com.calneno.common.util.ClipboardUtils;
import com.calneno.common.util.ToastUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.json.JSONException;

public class ClipboardPlugin extends BasePlugin {
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        if (TextUtils.equals(action, "setNativeClipboard")) {
            String str = args.optString(0);
            if (!TextUtils.isEmpty(str)) {
                ClipboardUtils.copy(str, null);
            }

            String text = args.optString(1);
            if (!TextUtils.isEmpty(text)) {
                // Index 2 is the toast duration, 0 when missing or null; a non-numeric value makes
                // getInt throw JSONException.
                int duration = args.isNull(2) ? 0 : args.getInt(2);
                ToastUtil.show(text, duration);
            }

            // Success is reported even when both strings were empty and nothing was done.
            success(action, PluginResponse.success().toString());
            return true;
        }

        if (TextUtils.equals(action, "getNativeClipboard")) {
            success(action, PluginResponse.success(ClipboardUtils.getText()).toString());
            return true;
        }

        return super.execute(action, args, callbackContext);
    }
}
