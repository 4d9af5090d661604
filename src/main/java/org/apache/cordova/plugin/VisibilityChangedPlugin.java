/*
 * A page registers by calling the action with callbacks. execute answers at once with a success
 * response and keeps that callback open, so later onVisibilityChanged calls reach it as listener
 * messages.
 */
package org.apache.cordova.plugin;

import android.text.TextUtils;

import com.zentafen.m.model.VisibilityEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.json.JSONException;

/**
 * Tells a page when it is shown or hidden. The page listens by calling "onVisibilityChanged";
 * the host calls {@link #onVisibilityChanged(VisibilityEvent)}.
 */
public class VisibilityChangedPlugin extends BasePlugin {
    private static final String ACTION = "onVisibilityChanged";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (TextUtils.equals(action, ACTION)) {
            // keep is hasListener(action): a call made without callbacks has no stored callback,
            // so nothing is sent and no listener remains.
            success(action, PluginResponse.success().toString(), hasListener(action));
            return true;
        }
        return super.execute(action, args, callbackContext);
    }

    /**
     * Sent to the page's listener; dropped when the page has none.
     */
    public void onVisibilityChanged(VisibilityEvent event) {
        if (hasListener(ACTION)) {
            // The page receives the event as data, e.g.
            // {"status":0,"message":"success","data":{...}}, and the callback stays open for the
            // next change.
            listener(ACTION, PluginResponse.success(event).toString());
        }
    }
}
