/*
 * Takes download requests from a WebView and opens the download URL in another app through
 * AppUrlUtils, using the activity given at construction.
 */
package com.zentafen.m.feature.browser;

import android.app.Activity;
import android.webkit.DownloadListener;

import org.apache.cordova.util.AppUrlUtils;

/**
 * Hands a page's downloads to an app outside (usually the system browser).
 */
public class BrowserDownloadListener implements DownloadListener {

    private final Activity activity;

    public BrowserDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The user agent, file name, MIME type and length are not used; only the URL is passed on.
        AppUrlUtils.loadUrlByExternalApp(activity, url);
    }
}
