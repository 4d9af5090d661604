/*
 * Event hooks that XWebViewClient, XWebChromeClient and JavascriptImpl call with the web view they
 * serve, so a host can follow loading, errors, titles and progress without subclassing the
 * clients.
 */
package org.apache.cordova.browser.client;

import android.webkit.WebView;

/**
 * What a controller-hosted web view reports to its host (a fragment, or the controller itself
 * through WebClientCallback). All methods but onReadyStateChanged run on the UI thread.
 */
public interface IWebViewCallback {

    void onPageStarted(WebView view, String url);

    void onPageFinished(WebView view, String url);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    void onReceivedTitle(WebView view, String title);

    /**
     * newProgress is the WebView's 0 to 100 load progress.
     */
    void onProgressChanged(WebView view, int newProgress);

    /**
     * From the page's script through the JavaScript bridge, on the bridge's thread.
     */
    void onReadyStateChanged(WebView view, String url, H5Status status);

    /**
     * The page asked to open url as a new page rather than in this web view.
     */
    void onNewPage(WebView view, String url);
}
