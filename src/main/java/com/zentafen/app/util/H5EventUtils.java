/*
 * Builds a small script that creates a DOM event with the given name, sets its data and dispatches
 * it on document, then runs it in a WebView on the main thread. It also builds javascript: URLs
 * that set window values for network state and location.
 */
package com.zentafen.app.util;

import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.calneno.common.util.NetworkUtil;

import org.json.JSONObject;

/**
 * 向 H5 页面派发事件：在页面的 document 上触发一个同名事件，事件的 data 字段带上参数。
 * Pages listen with document.addEventListener("app:...", e => e.data).
 */
public final class H5EventUtils {

    public static final String EVENT_NETWORK_CHANGE = "app:networkChange";

    private H5EventUtils() {
    }

    /**
     * data (usually a JSON text) reaches the page as a string in event.data; null gives null.
     */
    public static void dispatchEvent(WebView webView, String event, String data) {
        // Quoting turns data into a JavaScript string literal, so a JSON text arrives as a string
        // that the page must parse, not as an object.
        dispatchRawEvent(webView, event, data == null ? "null" : JSONObject.quote(data));
    }

    /**
     * rawArg is a JavaScript expression put as is into event.data, e.g. "'{}'".
     */
    public static void dispatchRawEvent(WebView webView, String event, String rawArg) {
        if (webView == null || TextUtils.isEmpty(event)) {
            return;
        }
        // The event name is quoted as well. The event neither bubbles nor can be cancelled, and an
        // empty rawArg becomes null.
        String js = "(function(){var e=document.createEvent('Events');e.initEvent("
                + JSONObject.quote(event) + ",false,false);e.data="
                + (TextUtils.isEmpty(rawArg) ? "null" : rawArg)
                + ";document.dispatchEvent(e);})();";
        Runnable run = () -> {
            // evaluateJavascript exists from API 19; older devices load the script as a
            // javascript: URL instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(js, null);
            } else {
                webView.loadUrl("javascript:" + js);
            }
        };
        // WebView calls belong on the main thread: on it the script runs at once, and from
        // elsewhere it is posted to the view's queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            webView.post(run);
        }
    }

    public static String getNetworkChangeEvent() {
        return EVENT_NETWORK_CHANGE;
    }

    /**
     * A javascript: URL that tells the page whether the network is available
     * (window.appNetworkAvailable).
     */
    public static String getNetworkChangeJs() {
        // void(0) makes the URL evaluate to undefined, so loading it does not replace the page
        // with the result.
        return "javascript:window.appNetworkAvailable=" + NetworkUtil.isNetworkAvailable() + ";void(0);";
    }

    /**
     * A javascript: URL that hands the user's location to the page (window.appUserLocation);
     * "" for no location.
     */
    public static String getUserLocationJs(Object location) {
        if (location == null) {
            return "";
        }
        // Gson output is valid JSON and therefore a JavaScript object literal, so the location
        // reaches the page as an object.
        return "javascript:window.appUserLocation=" + new Gson().toJson(location) + ";void(0);";
    }
}
