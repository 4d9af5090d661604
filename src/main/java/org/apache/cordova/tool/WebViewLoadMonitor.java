/*
 * Times one page from onPageStarted to onPageInteractive on the elapsed-realtime clock, which
 * ignores wall-clock changes, and logs load and HTTP errors as warnings.
 */
package org.apache.cordova.tool;

import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.apache.cordova.LOG;

/**
 * Logs how long a page takes to become interactive and what failed while it loaded.
 */
public class WebViewLoadMonitor {

    private static final String TAG = "WebViewLoadMonitor";

    private String startedUrl;
    private long startedAt;

    public void onPageStarted(WebView view, String url) {
        startedUrl = url;
        startedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Logged once per started page.
     */
    public void onPageInteractive(WebView view, String url) {
        // startedUrl doubles as the armed flag: null before any start or after the first report,
        // so repeated interactive calls log nothing until the next onPageStarted.
        if (startedUrl == null) {
            return;
        }
        LOG.d(TAG, "interactive after " + (SystemClock.elapsedRealtime() - startedAt) + " ms: " + url);
        startedUrl = null;
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LOG.w(TAG, "load error " + errorCode + " (" + description + "): " + failingUrl);
    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Either argument may be null; the log then shows "?" for the status or an empty URL.
        LOG.w(TAG, "http " + (errorResponse == null ? "?" : String.valueOf(errorResponse.getStatusCode()))
                + ": " + (request == null ? "" : request.getUrl()));
    }
}
