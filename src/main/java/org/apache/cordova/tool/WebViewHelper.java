/*
 * Holds one page's URL, its place in the load order and its load flags, and loads it into either
 * the Cordova web view or the plain web view. load skips a page already loaded without error,
 * sends index 0 or below straight to loadNow and sends the others to WebViewLoaderQueue. loadMust
 * ignores the flags; with now it pulls the page out of the queue before loading it directly.
 * loadNow resets loadFinished, error and webStatus, which other code sets later through the
 * setters. The view, layout and client fields are only stored here.
 */
package org.apache.cordova.tool;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.calneno.common.view.XSwipeRefreshLayout;
import com.zentafen.m.model.WebStatus;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.browser.ui.XSystemWebView;

/**
 * Loads one page's URL into its web view and keeps that page's load state (finished, failed, the
 * last readyState). A page with index 0 loads at once; others wait their turn in
 * WebViewLoaderQueue, which gives each waitTime milliseconds before starting the next.
 */
public class WebViewHelper {

    private final Activity activity;
    private XSystemWebView webView;
    private ViewGroup rootLayout;
    private View loadingLayout;
    private XSwipeRefreshLayout refreshLayout;
    private CordovaWebView cordovaWebView;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    private String url;
    private int index;
    private int waitTime;
    /**
     * volatile so a value written on one thread is seen by the next read on another; loadNow
     * resets it.
     */
    private volatile boolean loadFinished;
    private volatile boolean error;

    /** The page's last readyState report, or null before one. */
    public WebStatus webStatus;

    public WebViewHelper(Activity activity, XSystemWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public XSystemWebView getWebView() {
        return webView;
    }

    public void setWebView(XSystemWebView webView) {
        this.webView = webView;
    }

    public void setRootLayout(ViewGroup rootLayout) {
        this.rootLayout = rootLayout;
    }

    public View getLoadingLayout() {
        return loadingLayout;
    }

    public void setLoadingLayout(View loadingLayout) {
        this.loadingLayout = loadingLayout;
    }

    public XSwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    /**
     * Pulling the layout loads the page again.
     */
    public void setSwipeRefreshLayout(XSwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
        if (refreshLayout != null) {
            // force is true, so a pull reloads even a page that finished without error.
            refreshLayout.setOnRefreshListener(() -> load(true));
        }
    }

    public CordovaWebView getCordovaWebView() {
        return cordovaWebView;
    }

    public void setCordovaWebView(CordovaWebView cordovaWebView) {
        this.cordovaWebView = cordovaWebView;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
    }

    public WebViewHelper setUrl(String url) {
        this.url = url;
        return this;
    }

    public int getIndex() {
        return index;
    }

    /**
     * 0 loads at once; a higher index waits behind lower ones in the queue.
     */
    public WebViewHelper setIndex(int index) {
        this.index = index;
        return this;
    }

    public int getWaitTime() {
        return waitTime;
    }

    /**
     * How long the queue waits for this page before loading the next one, in milliseconds.
     */
    public WebViewHelper setWaitTime(int waitTime) {
        this.waitTime = waitTime;
        return this;
    }

    public boolean isLoadFinished() {
        return loadFinished;
    }

    public void setLoadFinished(boolean loadFinished) {
        this.loadFinished = loadFinished;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Loads the URL unless the page already finished loading it; force loads it again anyway.
     */
    public void load(boolean force) {
        // Example: after a good load (loadFinished true, error false) load(false) returns at once,
        // while error true or force true loads again. An empty URL never loads.
        if (TextUtils.isEmpty(url) || (!force && loadFinished && !error)) {
            return;
        }
        // Negative indexes count as 0 and also skip the queue.
        if (index <= 0) {
            loadNow();
        } else {
            WebViewLoaderQueue.getInstance().enqueue(this);
        }
    }

    /**
     * Loads the URL at once (now) or in the queue, whatever its state; false without a URL.
     */
    public boolean loadMust(boolean now) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (now) {
            // Taking the page out first keeps the queue from loading it a second time later; if it
            // was the queue's current page, the queue moves on to the next one.
            WebViewLoaderQueue.getInstance().remove(this);
            loadNow();
        } else {
            WebViewLoaderQueue.getInstance().enqueue(this);
        }
        return true;
    }

    /**
     * Loads the URL into the web view now (through Cordova when the web view has its CordovaWebView).
     */
    public void loadNow() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Reset before the new load so the flags and webStatus describe only this load, not the
        // previous one.
        loadFinished = false;
        error = false;
        webStatus = null;
        // cordovaWebView wins when both are set; with neither, the flags are still reset but
        // nothing loads.
        if (cordovaWebView != null) {
            cordovaWebView.loadUrl(url);
        } else if (webView != null) {
            webView.loadUrl(url);
        }
    }
}
