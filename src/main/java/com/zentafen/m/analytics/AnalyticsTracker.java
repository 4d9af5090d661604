/*
 * Takes named events from native code, or from WebView pages through a JavaScript bridge, and
 * writes each one as a single log line through ErrorLogger. One shared instance serves all
 * callers.
 */
package com.zentafen.m.analytics;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zentafen.app.util.ErrorLogger;

/**
 * 数据统计：记录原生和 H5 上报的事件。The app has no analytics SDK: events go to the app log at
 * INFO level under the tag "Analytics".
 */
public class AnalyticsTracker {

    /**
     * Name under which H5 pages reach the tracker: window.zzcAnalytics.trackEvent(event, data).
     */
    public static final String JS_INTERFACE_NAME = "zzcAnalytics";

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Lets the page in webView report events.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void attachWebView(WebView webView) {
        if (webView != null) {
            // Each call adds a new bridge under the same name, and every bridge forwards to this
            // one tracker.
            webView.addJavascriptInterface(new JsBridge(this), JS_INTERFACE_NAME);
        }
    }

    /**
     * Events without a name are dropped.
     */
    public void trackEvent(String event, String data) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        ErrorLogger.logInfo("Analytics " + event + (data == null ? "" : " " + data));
    }

    static final class JsBridge {
        private final AnalyticsTracker tracker;

        JsBridge(AnalyticsTracker tracker) {
            this.tracker = tracker;
        }

        @JavascriptInterface
        public void trackEvent(String event, String data) {
            tracker.trackEvent(event, data);
        }
    }
}
