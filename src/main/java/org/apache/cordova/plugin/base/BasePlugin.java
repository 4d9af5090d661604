/*
 * Records each call's CallbackContext by action in execute, before the plug-in's own handling, so
 * replies can later be sent by action name alone. success sends one result and drops the callback
 * unless it is kept, while listener sends only when hasListener finds an open callback. Static
 * helpers find a plug-in instance on a web view and keep objects per Cordova host in a weak map.
 * Instance helpers reach the page's host view, controller and views through CordovaController.
 */
package org.apache.cordova.plugin.base;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.browser.controller.CordovaController;
import org.apache.cordova.browser.controller.WebViewController;
import org.apache.cordova.browser.ui.IControllerView;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the project's plug-ins. Each page call of an action leaves its CallbackContext here,
 * keyed by the action name, so a plug-in can answer that action later by name:
 * {@link #success(String, String, boolean)} answers the latest call and
 * {@link #listener(String, String, boolean)} sends to it again while it is kept open.
 * <p>
 * A call is a listener while its callback is still open: it was made with callbacks and the
 * plug-in has not yet sent a final (not kept) result to it. A call without callbacks carries the
 * callback id "INVALID" (Cordova's id for "no callbacks") or none, and leaves no listener, so the
 * plug-ins fall back to DOM events for it.
 */
public class BasePlugin extends CordovaPlugin {

    private static final String NO_CALLBACK_ID = "INVALID";

    /**
     * Objects a plug-in keeps for its host page, per Cordova host (one per activity or controller).
     */
    private static final Map<CordovaInterface, Map<String, Object>> HOST_OBJECTS = new WeakHashMap<>();

    /**
     * Holds only the latest call per action: a newer call of the same action replaces the older
     * one, which then gets no more replies from these helpers. ConcurrentHashMap rejects null
     * keys, hence the null checks on action.
     */
    private final Map<String, CallbackContext> callbacks = new ConcurrentHashMap<>();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action != null) {
            String id = callbackContext == null ? null : callbackContext.getCallbackId();
            // A call without callbacks also removes any earlier listener of the same action.
            if (TextUtils.isEmpty(id) || NO_CALLBACK_ID.equals(id)) {
                callbacks.remove(action);
            } else {
                callbacks.put(action, callbackContext);
            }
        }
        // CordovaPlugin's default wraps the array in CordovaArgs and calls the CordovaArgs
        // overload, so subclasses that override that overload find the callback already recorded.
        return super.execute(action, args, callbackContext);
    }

    /**
     * Answers the latest call of the action with a final result.
     */
    public boolean success(String action, String json) {
        return success(action, json, false);
    }

    /**
     * Answers the latest call of the action. With keep the callback stays open, so the call keeps
     * listening. Returns false when that call has no open callback.
     */
    public boolean success(String action, String json, boolean keep) {
        CallbackContext callbackContext = action == null ? null : callbacks.get(action);
        // isFinished is true once a final result has gone out. For example, after success(a,
        // json), a second success(a, json) returns false.
        if (callbackContext == null || callbackContext.isFinished()) {
            return false;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
        result.setKeepCallback(keep);
        callbackContext.sendPluginResult(result);
        // Removes the entry only if it is still this callback, so a newer call that arrived
        // meanwhile stays registered.
        if (!keep) {
            callbacks.remove(action, callbackContext);
        }
        return true;
    }

    /**
     * Sends to the action's listener and keeps it listening.
     */
    public boolean listener(String action, String json) {
        return listener(action, json, true);
    }

    /**
     * Sends to the action's listener; without keep this is its last message. Returns false when
     * the page has no listener for the action.
     */
    public boolean listener(String action, String json, boolean keep) {
        // Makes the same open-callback test as success; listener differs only in defaulting keep
        // to true.
        if (!hasListener(action)) {
            return false;
        }
        return success(action, json, keep);
    }

    /**
     * True while the page's latest call of the action has an open callback.
     */
    public boolean hasListener(String action) {
        CallbackContext callbackContext = action == null ? null : callbacks.get(action);
        return callbackContext != null && !callbackContext.isFinished();
    }

    /**
     * Keeps an object for the host page of this plug-in; {@link #getPluginObject} reads it back.
     */
    protected void putObjectFromPlugin(String key, Object value) {
        // WeakHashMap is not thread-safe, so reads and writes share this lock. An entry disappears
        // once its host is no longer strongly reachable.
        synchronized (HOST_OBJECTS) {
            Map<String, Object> objects = HOST_OBJECTS.get(cordova);
            if (objects == null) {
                objects = new HashMap<>();
                HOST_OBJECTS.put(cordova, objects);
            }
            objects.put(key, value);
        }
    }

    /**
     * The object a plug-in kept under key for the given host, or null.
     */
    public static Object getPluginObject(CordovaInterface cordova, String key) {
        if (cordova == null) {
            return null;
        }
        synchronized (HOST_OBJECTS) {
            Map<String, Object> objects = HOST_OBJECTS.get(cordova);
            return objects == null ? null : objects.get(key);
        }
    }

    /**
     * The argument at index as an int (numbers and numeric strings), or fallback when it is
     * missing or not a number.
     */
    protected static int optInt(CordovaArgs args, int index, int fallback) {
        try {
            // CordovaArgs.getInt follows JSONArray: "42" gives 42, while a missing index or "abc"
            // throws and yields the fallback.
            return args.getInt(index);
        } catch (JSONException e) {
            return fallback;
        }
    }

    /**
     * The page view that hosts this plug-in's web view: the fragment or activity its controller
     * shows it in, or for a web view an activity hosts itself, the activity when it is one.
     */
    public IControllerView getHost() {
        // The controller's own view takes precedence; the activity is tried only without one, and
        // null comes back when neither is an IControllerView.
        CordovaController controller = CordovaController.of(webView);
        if (controller != null && controller.getControllerView() != null) {
            return controller.getControllerView();
        }
        Activity activity = cordova == null ? null : cordova.getActivity();
        return activity instanceof IControllerView ? (IControllerView) activity : null;
    }

    /**
     * The controller of a controller-hosted web view, or null for a web view an activity hosts.
     */
    public WebViewController getWebViewController() {
        CordovaController controller = CordovaController.of(webView);
        return controller instanceof WebViewController ? (WebViewController) controller : null;
    }

    /**
     * Looks the id up in the host fragment's view first, then in the activity.
     */
    public View findViewById(int id) {
        IControllerView host = getHost();
        // The host fragment's view is searched first, so an id inside that page is found before
        // the same id elsewhere in the activity.
        if (host instanceof Fragment) {
            View root = ((Fragment) host).getView();
            View found = root == null ? null : root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        Activity activity = cordova.getActivity();
        return activity == null ? null : activity.findViewById(id);
    }

    public void runOnUiThread(Runnable runnable) {
        cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Called for a back press while the plug-in intercepts the back button of its page. Returns
     * true when it consumed the press.
     */
    public boolean onBackPressed() {
        // By default the press is never consumed.
        return false;
    }

    /**
     * The instance of the plug-in class registered with the web view's plug-in manager (created
     * on first use), or null when the class is not registered.
     */
    public static <T> T getInstance(CordovaWebView webView, Class<T> pluginClass) {
        if (webView == null || pluginClass == null) {
            return null;
        }
        PluginManager pluginManager = webView.getPluginManager();
        if (pluginManager == null) {
            return null;
        }
        for (PluginEntry entry : pluginManager.getPluginEntries()) {
            // Matches by the registered class name, or by an instance already set on the entry; a
            // registered subclass therefore matches only through such an instance.
            if (pluginClass.getName().equals(entry.pluginClass) || pluginClass.isInstance(entry.plugin)) {
                // getPlugin creates the plug-in on first use; the isInstance check below rejects a
                // null or differently typed result.
                CordovaPlugin plugin = pluginManager.getPlugin(entry.service);
                if (pluginClass.isInstance(plugin)) {
                    return pluginClass.cast(plugin);
                }
            }
        }
        return null;
    }
}
