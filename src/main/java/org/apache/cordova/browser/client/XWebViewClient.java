/*
 * Extends Cordova's web view client to decide each navigation for controller-hosted pages and to
 * track load status in a ClientInfo shared with the controller. State carries over between calls:
 * a payment handler lives until the next network URL, and wholeSelfPage stays set once a matching
 * page starts. Page events update ClientInfo before the callback runs, so callbacks read the new
 * status.
 */
package org.apache.cordova.browser.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.tool.WXH5PayHandler;
import org.apache.cordova.util.AppUrlUtils;
import org.apache.cordova.util.CordovaUtils;
import org.apache.cordova.util.JSUtils;

/**
 * The project's web view client between Cordova's and the app's.
 *
 * <p>Both WebView navigation entry points end in
 * {@link #shouldOverrideUrlLoading(WebView, String, WebResourceRequest)}, which subclasses
 * override. Here, for a controller-hosted page (a callback is set), it applies the app's page
 * rules: links open a new page through the callback unless the URL asks to stay in this web view
 * (selfopenpage, wholepageselfopen) or is a redirect or the same page; zzczijia: links open a new
 * page; wechat:/weixin: start WeChat; a WeChat H5 payment stays here. Without a callback, and for
 * anything else, Cordova decides (plugins, allow list, external apps).
 *
 * <p>It also keeps the page status in ClientInfo and serves or injects cordova.js from the assets.
 */
public class XWebViewClient extends SystemWebViewClient {

    protected Activity mActivity;
    protected ClientInfo mClientInfo;
    protected IWebViewCallback mWebClientCallback;
    private WXH5PayHandler payHandler;
    /**
     * Set by onPageStarted for a page that asks for whole-page self-opening; only ever set to
     * true, so it lasts for this client's life.
     */
    private boolean wholeSelfPage;
    /**
     * True when shouldInterceptRequest served cordova.js for the current page, so onPageFinished
     * does not inject a second copy.
     */
    private boolean cordovaResponded;

    public XWebViewClient(SystemWebViewEngine parentEngine) {
        this(null, parentEngine, null);
    }

    public XWebViewClient(Activity activity, SystemWebViewEngine parentEngine, ClientInfo clientInfo) {
        super(parentEngine);
        mActivity = activity;
        // A client built without a ClientInfo keeps its own, so status tracking never sees null.
        mClientInfo = clientInfo != null ? clientInfo : new ClientInfo();
    }

    public void setWebClientCallback(IWebViewCallback callback) {
        mWebClientCallback = callback;
    }

    private Context context(WebView view) {
        return mActivity != null ? mActivity : view.getContext();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrlLoading(view, url, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString(), request);
    }

    /**
     * true: the web view does not load url. request is null where the WebView gives none.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url, @Nullable WebResourceRequest request) {
        // Without a host callback there is nowhere to open new pages, so Cordova's rules apply
        // unchanged.
        if (mWebClientCallback == null || TextUtils.isEmpty(url)) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        // If no external app takes the URL, it goes on through the rules below.
        if (AppUrlUtils.shouldOpenByBrowser(url) && AppUrlUtils.loadUrlByExternalApp(context(view), url)) {
            return true;
        }
        // Non-network schemes: handled ones return true so the web view never tries to load them.
        if (!URLUtil.isNetworkUrl(url)) {
            String scheme = Uri.parse(url).getScheme();
            if ("zzczijia".equalsIgnoreCase(scheme)) {
                openNewPage(view, url);
                return true;
            }
            if ("wechat".equalsIgnoreCase(scheme) || "weixin".equalsIgnoreCase(scheme)) {
                // A pending payment handler takes the URLs its isWXLaunchUrl accepts; other
                // wechat: or weixin: links go to whatever app opens them.
                if (payHandler != null && payHandler.isWXLaunchUrl(url)) {
                    payHandler.launchWX(view, url);
                } else {
                    AppUrlUtils.loadUrlByExternalApp(context(view), url);
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        if (WXH5PayHandler.isWXH5Pay(url)) {
            // A fresh handler replaces any earlier one and waits for the next network navigation;
            // pay's result decides whether this URL loads.
            payHandler = new WXH5PayHandler();
            return payHandler.pay(url);
        }
        if (payHandler != null) {
            WXH5PayHandler handler = payHandler;
            // Cleared before the check, so only the first network URL after the payment can be
            // taken as its redirect.
            payHandler = null;
            if (handler.isRedirectUrl(url)) {
                return handler.redirect();
            }
        }

        // Redirects and navigations to the URL already shown stay in place; otherwise they would
        // reach the default below and open a second page.
        boolean redirect = request != null && request.isRedirect();
        if (redirect || AppUrlUtils.equalsUrl(view.getUrl(), url)) {
            return loadUrlIntoCurrentWebView(view, url);
        }
        // Checked before the self-page rules, so a new-page URL opens a new page even after
        // wholeSelfPage is set.
        if (AppUrlUtils.shouldOpenNewPage(url)) {
            openNewPage(view, url);
            return true;
        }
        if (wholeSelfPage || AppUrlUtils.shouldOnSelfPage(url)) {
            return loadUrlIntoCurrentWebView(view, url);
        }
        openNewPage(view, url);
        return true;
    }

    private void openNewPage(WebView view, String url) {
        // The flag is set before onNewPage so the host already sees it when it handles the new
        // page.
        if (AppUrlUtils.shouldRefreshPreviousPage(url)) {
            mClientInfo.setShouldRefreshPreviousPage(true);
        }
        mWebClientCallback.onNewPage(view, url);
    }

    /**
     * Lets the web view load url itself, in place; the return value is shouldOverrideUrlLoading's.
     */
    protected boolean loadUrlIntoCurrentWebView(WebView view, String url) {
        // false lets the web view load url itself; a subclass that loads it another way returns
        // true.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Blank and javascript: loads neither reset the status nor show a loading view.
        if (TextUtils.isEmpty(url) || "about:blank".equals(url) || URLUtil.isJavaScriptUrl(url)) {
            return;
        }
        if (AppUrlUtils.shouldOnWholeSelfPage(url)) {
            wholeSelfPage = true;
        }
        // Also clears STATUS_ERROR left by a previous failed load.
        mClientInfo.setWebStatus(H5Status.LOADING.value);
        if (mWebClientCallback != null) {
            mWebClientCallback.onPageStarted(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if ("about:blank".equals(url)) {
            return;
        }
        // A page that failed keeps STATUS_ERROR instead of becoming COMPLETE.
        if (!mClientInfo.isError()) {
            mClientInfo.setWebStatus(H5Status.COMPLETE.value);
            // BrowserWebViewClient (no callback) injects its own copy.
            if (!cordovaResponded && mWebClientCallback != null) {
                String js = CordovaUtils.getCordovaJsString(context(view));
                if (!TextUtils.isEmpty(js)) {
                    JSUtils.loadJavascript(view, js);
                }
            }
        }
        // Reset whether or not the page failed, so the next page starts without the mark.
        cordovaResponded = false;
        if (mWebClientCallback != null) {
            mWebClientCallback.onPageFinished(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Requests isCordovaNeed accepts are answered from the assets; a null response falls back
        // to Cordova's handling.
        if (CordovaUtils.isCordovaNeed(url)) {
            WebResourceResponse response = CordovaUtils.getCordovaResponse(context(view), url);
            if (response != null) {
                cordovaResponded = true;
                return response;
            }
        }
        return super.shouldInterceptRequest(view, request);
    }
}
