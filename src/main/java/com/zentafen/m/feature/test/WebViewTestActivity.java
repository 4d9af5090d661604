/*
 * Opens a test URL in a Cordova web view. The URL comes from the "test_url" extra, falling back to
 * Cordova's launchUrl. createViews lets the base class build appView and then sets up the web view
 * settings and client. Every link opens a new copy of this activity. Downloads go to an external
 * view intent. A page with a certificate error does not load. onDestroy detaches the web view
 * before Cordova's own teardown.
 */
package com.zentafen.m.feature.test;

import android.annotation.SuppressLint;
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
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.browser.BrowserWebViewClient;
import com.calneno.common.util.NetworkUtil;
import com.calneno.common.util.AppContextHolder;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.util.CookieUtils;

/**
 * 测试 WebView
 */
public class WebViewTestActivity extends CordovaActivity {

    /**
     * 启动传纯url地址
     */
    public static Intent newIntent(Context context, String url) {
        // The extra key must match the one onCreate reads.
        final Intent intent = new Intent(context, WebViewTestActivity.class);
        intent.putExtra("test_url", url);
        return intent;
    }

    /**
     * Only the URL is used; ACTION_VIEW hands it to whichever app handles that URL.
     */
    private void openInBrowser(String url, String userAgent, String contentDisposition,
                               String mimetype, long contentLength) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView(SystemWebView webView) {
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
        // The cache mode is picked once, from the network state at setup time.
        if (NetworkUtil.isNetworkAvailable()) {
            //根据cache-control获取数据。
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            //没网，则从本地获取，即离线加载
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        //接受第三方cookies
        CookieUtils.setAcceptThirdPartyCookies(webView, true);
        webSettings.setJavaScriptEnabled(true);
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)
                -> openInBrowser(url, userAgent, contentDisposition, mimetype, contentLength));
        webView.setNetworkAvailable(NetworkUtil.isNetworkAvailable());
        // The cast requires Cordova's system engine, matching the SystemWebView cast in
        // createViews.
        webView.setWebViewClient(new BrowserWebViewClient(this, (SystemWebViewEngine) appView.getEngine()) {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes any page with a certificate error fail to load.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url, @Nullable WebResourceRequest request) {
                // Every navigation opens a new activity for that URL; returning true stops this
                // view from loading it.
                startActivity(WebViewTestActivity.newIntent(getApplicationContext(), url));
                return true;
            }
        });
    }

    @Override
    protected void createViews() {
        super.createViews();
        // Runs after super.createViews so appView exists.
        configureWebView((SystemWebView) appView.getView());
    }

    @Override
    public Resources getResources() {
        //重置字体大小，防止受用户手机字体设置影响
        final Resources resources = super.getResources();
        // Each call resets the configuration to defaults, so the device's font scale never applies
        // to this screen.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String testUrl = getIntent().getStringExtra("test_url");
        if (!TextUtils.isEmpty(testUrl)) {
            // Without the extra, the launchUrl set by Cordova is kept.
            launchUrl = testUrl;
        }
        loadUrl(launchUrl);
    }

    @Override
    public void onDestroy() {
        // Detaches the web view and clears its children before Cordova's onDestroy; any exception
        // is printed and teardown goes on.
        if (appView != null) {
            WebView webView = (WebView) appView.getView();
            if (webView != null) {
                try {
                    ViewParent viewParent = webView.getParent();
                    if (viewParent != null && viewParent instanceof ViewGroup) {
                        ((ViewGroup) viewParent).removeView(webView);
                    }
                    webView.removeAllViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onDestroy();
    }

}
