/*
 * Shows a native toast with text and an optional duration sent from the page, replying "finish"
 * without waiting for the toast to appear.
 */
package org.apache.cordova.plugin;

import android.text.TextUtils;

import com.calneno.common.util.ToastUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.json.JSONException;

public class ToastPlugin extends BasePlugin {
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (TextUtils.equals(action, "base_toast")) {
            String text = args.optString(0);
            // The duration is 0 when the second argument is missing or null; a non-numeric value
            // makes getInt throw JSONException.
            int duration = args.isNull(1) == false ? args.getInt(1) : 0;

            // The toast is posted to the UI thread, and success is sent right after posting,
            // before it is shown.
            cordova.getActivity().runOnUiThread(() -> ToastUtil.show(text, duration));
            success(action, PluginResponse.success("finish").toString());
            return true;
        }

        return super.execute(action, args, callbackContext);
    }
}
