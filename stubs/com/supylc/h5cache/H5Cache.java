/*
 * Stand-in for the H5 resource cache library com.supylc.h5cache (not published on Maven Central):
 * the entry point that gives each web view its interceptor.
 */
package com.supylc.h5cache;

import android.webkit.WebView;

public final class H5Cache {

    private H5Cache() {
    }

    /**
     * Call on the UI thread: the web view's user agent is kept for the cache's own requests.
     */
    public static H5CacheInterceptor create(WebView webView) {
        String userAgent = null;
        try {
            userAgent = webView == null ? null : webView.getSettings().getUserAgentString();
        } catch (Exception ignore) {
        }
        return new H5CacheInterceptor(userAgent);
    }
}
