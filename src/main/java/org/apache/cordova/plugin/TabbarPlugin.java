/*
 * Forwards bottom-tab selections to the page. The page first calls "onTabbarSelected" to register,
 * then native code calls onTabbarSelected with the chosen tab's id, which is sent as {"tabId":
 * id}.
 */
package org.apache.cordova.plugin;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.json.JSONException;

public class TabbarPlugin extends BasePlugin {

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (TextUtils.equals(action, "onTabbarSelected")) {
            success(action, PluginResponse.success().toString(), hasListener(action));
            return true;
        }

        return super.execute(action, args, callbackContext);
    }

    /**
     * Reports whether a listener for "onTabbarSelected" is registered.
     */
    public boolean hasLoginStatusListener() {
        return hasListener("onTabbarSelected");
    }

    public void onTabbarSelected(String tabbarItem) {
        if (hasLoginStatusListener()) {
            // The event is built and sent on Cordova's thread pool rather than the caller's
            // thread.
            cordova.getThreadPool().execute(() -> {
                JsonObject json = new JsonObject();
                json.addProperty("tabId", tabbarItem);
                listener("onTabbarSelected", json.toString());
            });
        }
    }
}
