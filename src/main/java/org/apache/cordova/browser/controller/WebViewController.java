/*
 * Owns the XSystemWebView behind a Cordova controller and wires it up: settings, the JavaScript
 * bridge, download handling, the web and chrome clients, and a cache mode chosen from network
 * state. inflateView builds the root view through the subclass's onCreateView and then calls
 * onViewCreated; createViews later applies the background preference and runs initWebViewSettings
 * on mWebView, and makeWebViewEngine also uses mWebView, so it has to be set before those run. One
 * IWebViewCallback, created lazily unless one is set from outside, is shared by the JavaScript
 * interface and both clients. ClientInfo, also created lazily, holds the page state that the back,
 * pause, resume and error paths read. Back presses go first to plugins registered per URL through
 * shouldInterceptBackButton, then walk the history.
 */
package org.apache.cordova.browser.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.collection.ArrayMap;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.JavascriptImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.browser.client.ClientInfo;
import org.apache.cordova.browser.client.IWebViewCallback;
import org.apache.cordova.browser.client.WebClientCallback;
import org.apache.cordova.browser.client.XWebChromeClient;
import org.apache.cordova.browser.client.XWebViewClient;
import org.apache.cordova.browser.ui.XSystemWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.ex.CordovaEx;
import org.apache.cordova.model.GoPageEvent;
import org.apache.cordova.tool.WXH5PayHandler;
import org.apache.cordova.util.AppUrlUtils;
import org.apache.cordova.util.CookieUtils;

public abstract class WebViewController extends CordovaController {

    protected static final String TAG = "WebViewController";
    protected View mRootView;
    protected XSystemWebView mWebView;
    protected ClientInfo mClientInfo;
    /**
     * Handed to the JavaScript interface, the web view client and the chrome client when
     * initWebViewSettings runs, so a custom callback must be set before then to reach them.
     */
    protected IWebViewCallback mWebClientCallback;
    /**
     * Plugins that asked to handle the back button, keyed by the URL they registered for; created
     * on the first registration, so it may be null.
     */
    protected ArrayMap<String, GoPageEvent> mGoPageEvents;

    public WebViewController(@NonNull Activity activity) {
        super(activity);
    }

    private IWebViewCallback createWebClientCallback() {
        return new WebClientCallback(this);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    protected void addJavascriptInterface(WebView webView, Object obj, String interfaceName) {
        LOG.d(TAG, "addJavascriptInterface()");
        webView.addJavascriptInterface(obj, interfaceName);
    }

    public boolean checkLoadJavaScript() {
        // True only when a web view exists and ClientInfo reports the page as interactive.
        return (mWebView != null && getClientInfo().canInteractive());
    }

    protected XSystemWebView createDefaultWebView() {
        return new XSystemWebView(getActivity().getApplicationContext());
    }

    protected JavascriptImpl createJavascriptInterface() {
        JavascriptImpl javascriptImpl = new JavascriptImpl(this);
        javascriptImpl.setWebClientCallback(mWebClientCallback);
        return javascriptImpl;
    }

    @Override
    protected void createViews() {
        // Set backgroundColor
        if (preferences.contains("BackgroundColor")) {
            // The catch covers a NumberFormatException while reading the preference; the
            // background is then left unchanged.
            try {
                int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
                appView.getView().setBackgroundColor(backgroundColor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        appView.getView().requestFocusFromTouch();

        // Set up the webview
        initWebViewSettings(mWebView);
    }

    public XWebChromeClient createWebChromeClient() {
        // The cast holds because makeWebViewEngine always returns a SystemWebViewEngine.
        XWebChromeClient client = new XWebChromeClient(mActivity, (SystemWebViewEngine) appView.getEngine());
        client.setCallback(mWebClientCallback);
        return client;
    }

    public XWebViewClient createWebViewClient() {
        XWebViewClient client = new XWebViewClient(mActivity, (SystemWebViewEngine) appView.getEngine(), getClientInfo());
        client.setWebClientCallback(mWebClientCallback);
        return client;
    }

    public ClientInfo getClientInfo() {
        // Created on first use so callers never get null, and every later caller shares the same
        // instance.
        if (mClientInfo == null) {
            mClientInfo = new ClientInfo();
        }
        return mClientInfo;
    }

    public View getRootView() {
        return mRootView;
    }

    public XSystemWebView getWebView() {
        return mWebView;
    }

    @UiThread
    public final void inflateView(ViewGroup container, Bundle savedInstanceState) {
        mRootView = onCreateView(LayoutInflater.from(mActivity), container, savedInstanceState);
        // onViewCreated runs after the root is stored, so subclasses can already read getRootView
        // there.
        onViewCreated(mRootView, savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebViewSettings(SystemWebView mWebView) {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setTextZoom(100);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUserAgentString(CordovaEx.getInstance().getUserAgent());
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieUtils.setAcceptThirdPartyCookies(mWebView, true);

        // Creates the default callback only if none was set, and does so before the interface and
        // clients below capture it.
        if (mWebClientCallback == null) {
            mWebClientCallback = createWebClientCallback();
        }

        webSettings.setJavaScriptEnabled(true);

        JavascriptImpl wxhtml = createJavascriptInterface();
        addJavascriptInterface(mWebView, wxhtml, wxhtml.getName());

        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long length) {
                // Downloads are not handled inside the web view; the URL is handed to an external
                // app.
                AppUrlUtils.loadUrlByExternalApp(mActivity, url);
            }
        });

        mWebView.setWebViewClient(createWebViewClient());
        mWebView.setWebChromeClient(createWebChromeClient());
        boolean isNetworkAvailable = false;
        // The cache mode reflects connectivity at setup time only: when connected it stays
        // LOAD_DEFAULT, and when offline it serves cached content when present, even if expired,
        // and otherwise uses the network.
        ConnectivityManager cmgr = (ConnectivityManager) mWebView.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmgr != null) {
            NetworkInfo info = cmgr.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                isNetworkAvailable = true;
            }
        }
        mWebView.setNetworkAvailable(isNetworkAvailable);
        if (isNetworkAvailable) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        return new SystemWebViewEngine(mWebView, preferences);
    }

    @NonNull
    protected abstract View onCreateView(@NonNull LayoutInflater inflater,
                                         @NonNull ViewGroup container,
                                         @Nullable Bundle savedInstanceState);

    public boolean onBackPressed() {
        if (mWebView != null) {
            if (mGoPageEvents != null && !mGoPageEvents.isEmpty()) {
                // A plugin registered for the current URL can consume the back press; if it
                // returns false, the normal history walk continues.
                GoPageEvent goPageEvent = mGoPageEvents.get(mWebView.getUrl());
                if (goPageEvent != null) {
                    if (goPageEvent.getPlugin().onBackPressed()) {
                        return true;
                    }
                }
            }

            WebBackForwardList history = mWebView.copyBackForwardList();
            // Steps back one entry at a time to the nearest earlier entry whose URL is http or
            // https and for which isWXH5Pay is false; for example, with history [http A,
            // about:blank, current], step -1 lands on about:blank and is skipped, and step -2
            // finds A, so goBackOrForward(-2) is called.
            int step = -1;
            while (mWebView.canGoBackOrForward(step)) {
                WebHistoryItem currentIndex = history.getItemAtIndex(history.getCurrentIndex() + step);

                String url = currentIndex.getUrl();
                if (URLUtil.isNetworkUrl(url) && !WXH5PayHandler.isWXH5Pay(url)) {
                    mWebView.goBackOrForward(step);
                    return true; //返回true表示消息已经消耗
                }
                step--;
            }
        }

        // False when there is no web view or no suitable earlier entry, so the caller can handle
        // the back press itself.
        return false;
    }

    @Override
    public void onDestroy() {
        LOG.d(TAG, "CordovaActivity.onDestroy()");
        if (appView != null) {
            // The parent teardown runs first, then the web view is detached from its parent and
            // its child views are removed; any exception is logged rather than rethrown.
            try {
                super.onDestroy();
                if (mWebView != null) {
                    ViewParent parent = mWebView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(mWebView);
                    }
                    mWebView.removeAllViews();
                }
            } catch (Exception e) {
                LOG.e(TAG, "Exception", e);
            }
        }
    }

    @Override
    public void onPageResume(boolean result) {
        super.onPageResume(result);
        // When result is false and a refresh is pending, the page reloads once; the flag is
        // cleared first so the reload does not repeat.
        if (!result && getClientInfo().shouldRefreshPreviousPage()) {
            getClientInfo().setShouldRefreshPreviousPage(false);
            reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the web view only when it exists and ClientInfo reports the page as complete.
        if (!(mWebView == null || !getClientInfo().isComplete())) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    protected void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    }

    public abstract void onNewPage(WebView webView, String url);

    public void setWebClientCallback(IWebViewCallback callback) {
        mWebClientCallback = callback;
    }

    public void shouldInterceptBackButton(GoPageEvent goPageEvent) {
        if (goPageEvent == null) {
            return;
        }
        String action = goPageEvent.getAction();
        // Only the listen_backbutton action registers a plugin; a later event for the same URL
        // replaces the earlier one.
        if (TextUtils.equals(action, "listen_backbutton")) {
            if (mGoPageEvents == null) mGoPageEvents = new ArrayMap<>();
            mGoPageEvents.put(goPageEvent.getUrl(), goPageEvent);
        }
    }
}
