/*
 * Shows a test URL in a WebView built in code, with no Cordova layer. onCreate creates the view
 * with the application context, configures it, then loads the "test_url" extra or the "home"
 * service URL. Link, download and certificate-error handling work as in WebViewTestActivity.
 * Caching is off and remote web debugging is on. onDestroy detaches and destroys the view.
 */
package com.zentafen.m.feature.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentafen.m.common.MainApplication;
import com.zentafen.app.util.UrlRouter;

/**
 * 测试 WebView
 */
public class WebViewTestActivity2 extends Activity {

    /**
     * Created in onCreate and released in onDestroy.
     */
    private WebView webView;

    /**
     * 启动传纯url地址
     */
    public static Intent newIntent(Context context, String url) {
        final Intent intent = new Intent(context, WebViewTestActivity2.class);
        intent.putExtra("test_url", url);
        return intent;
    }

    private void openInBrowser(String url, String userAgent, String contentDisposition,
                               String mimetype, long contentLength) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView(WebView webView) {
        // This static switch turns on remote debugging for every WebView in the process, not just
        // this one.
        WebView.setWebContentsDebuggingEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);//将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        //在app中按照用户浏览器标识来显示
        webSettings.setUserAgentString(MainApplication.getInstance().getUserAgent(webView));
        // Always loads from the network, unlike WebViewTestActivity, which picks a cache mode from
        // connectivity.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        //接受第三方cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webSettings.setJavaScriptEnabled(true);
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)
                -> openInBrowser(url, userAgent, contentDisposition, mimetype, contentLength));
        // The client opens each link in a new instance of this activity and cancels on certificate
        // errors, so such pages do not load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                startActivity(WebViewTestActivity2.newIntent(getApplicationContext(), url));
                return true;
            }
        });
    }

    @Override
    public Resources getResources() {
        //重置字体大小，防止受用户手机字体设置影响
        final Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with the application context, not the activity.
        webView = new WebView(getApplicationContext());
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(layoutParams);
        setContentView(webView);
        // Configured before loadUrl so the first load uses these settings.
        configureWebView(webView);
        final String testUrl = getIntent().getStringExtra("test_url");
        // An empty or missing extra falls back to the "home" service URL.
        String url = TextUtils.isEmpty(testUrl) ? UrlRouter.getServiceUrl("home") : testUrl;
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // Here super.onDestroy runs first and the web view is torn down afterwards.
        super.onDestroy();
        try {
            if (webView != null) {
                ViewParent viewParent = webView.getParent();
                if (viewParent != null && viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(webView);
                }
                webView.removeAllViews();
            }
            // Destroys the web view after it is detached; any exception is printed and not
            // rethrown.
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
