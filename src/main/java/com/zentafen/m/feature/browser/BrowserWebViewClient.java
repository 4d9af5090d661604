/*
 * Routes page navigation and resource loading for the Cordova WebView. shouldInterceptRequest
 * serves Cordova assets first, then H5Cache local resources, then the parent client.
 * shouldOverrideUrlLoading decides for each URL whether to hand off to an external app, start a
 * WeChat pay, open a new page via PageLoadListener, or load into the current WebView.
 * onPageStarted and onPageFinished record currentUrl and finishedUrl; later navigations compare
 * against these to treat repeats as reloads. The redirected flag is shared by isRedirected,
 * shouldOverrideUrlLoading and onPageFinished, and it is reset one second after a redirected page
 * finishes.
 */
package com.zentafen.m.feature.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.supylc.h5cache.H5Cache;
import com.supylc.h5cache.H5CacheInterceptor;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.account.LoginManager;
import com.zentafen.app.util.AppConfig;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ContextUtils;

import org.apache.cordova.LOG;
import org.apache.cordova.browser.client.XWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.tool.WXH5PayHandler;
import org.apache.cordova.util.AppUrlUtils;
import org.apache.cordova.util.CordovaUtils;
import org.apache.cordova.util.JSUtils;

public class BrowserWebViewClient extends XWebViewClient {

    private static final String TAG = "ZZCWebViewClient";
    /**
     * Host callbacks. Every use is null-checked; without a listener, new-page URLs fall back to
     * newPageAllowed or the parent client.
     */
    private PageLoadListener listener;
    private Context context;
    /**
     * Created when a WeChat H5 pay URL is seen. It lives only until the next network navigation,
     * which either is its redirect URL or clears it.
     */
    private WXH5PayHandler payHandler;

    /**
     * 当前页面是否处理过重定向
     */
    private boolean redirected;

    /**
     * 当前url
     */
    private String currentUrl;

    /**
     * When true, isRedirected never flags a navigation by itself. A forced new-page URL with no
     * listener also counts as handled.
     */
    private boolean newPageAllowed;

    /**
     * 本地资源读取类
     */
    private H5CacheInterceptor resourceCache;

    /**
     * 最后加载完毕的url
     */
    private String finishedUrl;

    /**
     * Set when the last Cordova-eligible request got a local response. onPageFinished skips script
     * injection while it is true and then clears it.
     */
    private boolean cordovaResponded;

    /**
     * 此窗口为一个页面的全部，跳转时只load当前页
     */
    private boolean wholeSelfPage;

    boolean navigationPending;

    /**
     * parentEngine.getView() must be a WebView here, because the H5Cache interceptor is bound to
     * it.
     */
    public BrowserWebViewClient(Context context, SystemWebViewEngine parentEngine) {
        super(parentEngine);
        this.context = context;
        WebView view = (WebView) parentEngine.getView();
        resourceCache = H5Cache.create(view);
    }

    /**
     * When a listener is set and the WebView has no history entries, the host Activity is finished
     * 100 ms later and true is returned. Without a listener, or with history present, nothing
     * happens and false is returned.
     */
    private boolean deferIfNoHistory(final WebView webView) {
        if (listener != null) {
            WebBackForwardList historyList = webView.copyBackForwardList();
            if (historyList == null || historyList.getSize() == 0)
            {
                webView.postDelayed(this::finishActivity, 100);
                return true;
            }
        }
        return false;
    }

    /**
     * The Activity is finished only if ContextUtils still reports it alive, since the delayed post
     * may run after it has gone.
     */
    private void finishActivity() {
        Activity activity = ContextUtils.getActivity(context);
        if (ContextUtils.isActivityAlive(activity)) {
            activity.finish();
        }
    }

    private static void proceedSsl(SslErrorHandler handler, DialogInterface dialog, int
            which) {
        handler.proceed();
    }

    private static void cancelSsl(SslErrorHandler handler, DialogInterface dialog, int
            which) {
        handler.cancel();
    }

    private void resetRedirected() {
        redirected = false;
    }

    //---- 公开方法 ------------------------------------------------------------------------------

    public boolean isRedirected(WebView webView) {
        // Sticky: once true, it stays true until resetRedirected or a request that reports its own
        // redirect status. A navigation counts as a redirect when new pages are not allowed and
        // the last hit test is missing or UNKNOWN_TYPE, meaning it cannot be traced to a touched
        // element.
        redirected = redirected || !(newPageAllowed
                || (webView.getHitTestResult() != null && webView.getHitTestResult().getType() !=
                WebView.HitTestResult.UNKNOWN_TYPE));
        return redirected;
    }

    public void setListener(PageLoadListener listener) {
        this.listener = listener;
    }

    public void setNavigationPending(boolean isPending) {
        navigationPending = isPending;
    }

    public void setNewPageAllowed(boolean newPageAllowed) {
        this.newPageAllowed = newPageAllowed;
    }

    //---- CordovaWebViewClient ------------------------------------------------------------------

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Cordova-eligible URLs are answered from local Cordova resources when available; a miss
        // clears cordovaResponded and falls through to the parent.
        if (CordovaUtils.isCordovaNeed(url)) {
            WebResourceResponse response = CordovaUtils.getCordovaResponse(AppContextHolder.getContext()
                    , url);
            if (response != null) {
                cordovaResponded = true;
                return response;
            }
            cordovaResponded = false;
        }
        //去掉url中的锚点
        String stripUrl = AppUrlUtils.stripAnchor(url);
        // With the anchor stripped, page.html#top and page.html resolve to the same resource.
        return super.shouldInterceptRequest(view, stripUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest
            request) {
        String url = request.getUrl().toString();
        if (CordovaUtils.isCordovaNeed(url)) {
            WebResourceResponse response = CordovaUtils.getCordovaResponse(AppContextHolder.getContext()
                    , url);
            if (response != null) {
                cordovaResponded = true;
                return response;
            }
            cordovaResponded = false;
        }
        // The cache is consulted only when AppConfig enables it, and it is given the engine's
        // current page URL before each lookup. Unlike the older overload, the fallback here passes
        // the unstripped URL.
        if (AppConfig.isWebCacheEnabled(context)) {
            resourceCache.setPageUrl(parentEngine.getUrl());
            WebResourceResponse d = resourceCache.intercept(request);
            if (d != null)
            {
                return d;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url, @Nullable
            WebResourceRequest request) {

        LOG.v("shouldOverrideUrlLoading.url", url);
        // An empty URL is swallowed, so the WebView does not navigate.
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        // Counted as handled only if an external app actually opened; otherwise the URL goes on
        // through the checks below.
        if (AppUrlUtils.shouldOpenByBrowser(url) && AppUrlUtils.loadUrlByExternalApp(context,
                url)) {
            return true;
        }
        Uri uri = null;
        if (request != null) {
            uri = request.getUrl();
        } else {
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
            }
        }
        // Returns true, which blocks loading, when no Uri could be obtained.
        if (uri == null) {
            return true;
        }
        // Non-network schemes: zzczijia goes to the listener as a new page, wechat or weixin links
        // open WeChat, and anything else goes to the parent client. Whenever one is handled, a
        // WebView without history is closed.
        if (!URLUtil.isNetworkUrl(url)) {
            boolean handled = true;
            //调用zuzuche协议
            if ("zzczijia".equalsIgnoreCase(uri.getScheme())) {
                if (listener != null) {
                    listener.onNewPage(url);
                }
            } else if (TextUtils.equals(uri.getScheme(), "wechat") || TextUtils.equals(uri
                    .getScheme(), "weixin")) {
                // A launch URL recognised by an active payHandler is launched through it;
                // otherwise the system is asked to open the link. If either launch fails, a
                // please_install_wechat toast is shown.
                if (payHandler != null && payHandler.isWXLaunchUrl(url)
                        ? !payHandler.launchWX(view, url)
                        : !AppUrlUtils.loadUrlByExternalApp(context, url)) {
                    Toast.makeText(context.getApplicationContext(), R.string
                            .please_install_wechat, Toast.LENGTH_SHORT).show();
                }
            } else {
                handled = super.shouldOverrideUrlLoading(view, url, request);
            }
            if (handled) {
                deferIfNoHistory(view);
            }
            return handled;
        }

        //处理wx的网页支付
        if (WXH5PayHandler.isWXH5Pay(url)) {
            payHandler = new WXH5PayHandler();
            return payHandler.pay(url);
        }
        // The first network URL after a pay is either the pay redirect, handled once, or a sign to
        // drop the handler.
        if (payHandler != null) {
            if (payHandler.isRedirectUrl(url)) {
                boolean redirectOk = payHandler.redirect();
                payHandler = null;
                return redirectOk;
            }
            payHandler = null;
        }

        boolean processed = false;
        // The same URL as the last started or finished page is reloaded into this WebView instead
        // of opening a new page, and the listener is told loading is unfinished.
        if (AppUrlUtils.equalsUrl(finishedUrl, url) || AppUrlUtils.equalsUrl(currentUrl, url)) {
            //重复的链接，直接load当前URL
            if (listener != null) {
                listener.setLoadFinished(view, false);
            }
            return loadUrlIntoCurrentWebView(view, url);
        }

        boolean redirected;
        // From Android N the request reports redirects itself, and the sticky field is cleared.
        // Older versions, or calls without a WebResourceRequest, fall back to the hit-test guess
        // in isRedirected.
        if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            redirected = request.isRedirect();
            this.redirected = false;
        } else {
            redirected = isRedirected(view);
        }

        // Redirects stay in the current WebView, so a server redirect does not spawn a new page.
        if (redirected) {
            return loadUrlIntoCurrentWebView(view, url);
        }

        if (AppUrlUtils.shouldOpenNewPage(url)) {
            //强制创建一个新的窗口
            if (listener != null) {
                listener.onNewPage(url);
                processed = true;
            } else {
                processed = newPageAllowed;
            }
        } else if (wholeSelfPage || AppUrlUtils.shouldOnSelfPage(url)) {
            //当前浏览器处理
            if (listener != null) {
                // Staying in this browser only marks loading as unfinished; processed stays false,
                // so the parent client does the load.
                listener.setLoadFinished(view, false);
            }
        } else {
            //新建窗口
            if (listener != null) {
                listener.onNewPage(url);
            }
            processed = true;
        }
        // processed true means the navigation is consumed here; otherwise the parent client
        // decides. E.g. a URL matching neither shouldOpenNewPage nor a self-page rule goes to
        // onNewPage and returns true, so this WebView keeps its page.
        return processed || super.shouldOverrideUrlLoading(view, url, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Blank, empty and javascript: URLs neither update state nor notify the listener.
        if (TextUtils.isEmpty(url) || TextUtils.equals("about:blank", url)
                || URLUtil.isJavaScriptUrl(url)) {
            return;
        }
        // wholeSelfPage is only ever set to true, so once such a URL starts, later links stay in
        // the current WebView for the life of this client.
        if (AppUrlUtils.shouldOnWholeSelfPage(url)) {
            wholeSelfPage = true;
        }
        currentUrl = url;
        String shortUrl = url;
        int anchor = url.indexOf('?');
        if (anchor > 0) {
            shortUrl = url.substring(0, anchor);
        }
        String title = MainApplication.getInstance().getPageTitle(shortUrl);
        if (listener != null) {
            listener.onPageStarted(view, url, title);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (TextUtils.equals(url, "about:blank")) {
            return;
        }
        // While redirected, a finish before progress reaches 100 is ignored, so finishedUrl and
        // the listener events come only from the final page.
        if (redirected && view.getProgress() < 100) {
            return;
        }
        this.finishedUrl = url;
        if (listener != null) {
            listener.setLoadFinished(view, true);

            //处理页面加载完成
            listener.hideLoadingView(view);
            //这里插入cordova的js
            if (!cordovaResponded && !redirected) {
                // The Cordova script is injected only when the page was not served by Cordova and
                // was not reached by redirect.
                String js = CordovaUtils.getCordovaJsString(context);
                if (!TextUtils.isEmpty(js)) {
                    JSUtils.loadJavascript(view, js);
                }
            }
            cordovaResponded = false;
            //处理重定向
            if (redirected) {
                // The flag outlives this callback by one second, so finish callbacks arriving in
                // that window still see it.
                view.postDelayed(this::resetRedirected, 1000);
            }
            listener.onPageFinished(view, url);
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String
            failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        //处理加载错误
        view.setVisibility(View.GONE);
        // The WebView has already been hidden when the listener hears of the error.
        if (listener != null) {
            listener.hideLoadingView(view);
            listener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (listener != null) {
            listener.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError
            error) {
        // When AppConfig turns confirmation off, the load is cancelled; otherwise the choice is
        // put to the user in a dialog.
        if (!AppConfig.shouldConfirmSslError()) {
            handler.cancel();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("是否访问https SSL证书网页");
            builder.setPositiveButton(context.getString(R.string.btn_confirm), (dialog,
                                                                                which) -> proceedSsl(handler, dialog, which));
            builder.setNegativeButton(context.getString(R.string.btn_cancel), (dialog,
                                                                               which) -> cancelSsl(handler, dialog, which));
            builder.create().show();
        }
    }

    @Override
    protected boolean loadUrlIntoCurrentWebView(WebView view, String url) {
        // A login URL caught by the login redirector is never loaded here; true is returned in
        // every case, and the Activity may be closed if this WebView has no history.
        if (LoginManager.getInstance().redirector.interceptLoginUrl(context, url)) {
            if (deferIfNoHistory(view))
            {
                return true;
            }
            return true;
        }
        return super.loadUrlIntoCurrentWebView(view, url);
    }

    //---- 内部接口 ------------------------------------------------------------------------------

    public interface PageLoadListener {

        void onPageStarted(WebView view, String url, String title);

        void onPageFinished(WebView view, String url);

        void onReceivedError(WebView view, int errorCode, String description, String
                failingUrl);

        void onReceivedHttpError(WebView view, WebResourceRequest request,
                                 WebResourceResponse errorResponse);

        /**
         * false is sent when a navigation stays in this WebView, and true when a page finishes.
         */
        void setLoadFinished(WebView webView, boolean finished);

        /**
         * Called for forced new pages, the zzczijia scheme, and ordinary links that leave this
         * page.
         */
        void onNewPage(String url);

        /**
         * Called both when a page finishes and when a load error occurs.
         */
        void hideLoadingView(WebView webView);

    }


}
