/*
 * Exposes a BrowserJavascriptInterface to page JavaScript as the object named zentafen, forwarding
 * each call to the wrapped delegate. WebView lets the page call only methods carrying
 * @JavascriptInterface, so each one is redeclared here with that annotation. Calls from the page
 * arrive on a WebView background thread, not the main thread.
 */
package com.zentafen.m.feature.browser;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * 对当前app实现的{@link BrowserJavascriptInterface}进行的包装，
 * 可以在webView中获取到app实现的{@link JavascriptInterface}注解的方法
 */
public class JavascriptInterfaceWrapper implements BrowserJavascriptInterface {

    /**
     * Receives every forwarded call; it is never null.
     */
    private final BrowserJavascriptInterface delegate;

    private JavascriptInterfaceWrapper(@NonNull BrowserJavascriptInterface delegate) {
        this.delegate = delegate;
    }

    /**
     * 注入{@link JavascriptInterface}对应的接口的wrapper对象
     */
    public static void installInterface(WebView webView, BrowserJavascriptInterface delegate) {
        // Registration applies to pages loaded after this call, so it must happen before the page
        // that uses it is loaded.
        webView.addJavascriptInterface(new JavascriptInterfaceWrapper(delegate), "zentafen");
    }

    @Override
    @JavascriptInterface
    public void setMBrowserTitle(String title) {
        delegate.setMBrowserTitle(title);
    }

    @Override
    @JavascriptInterface
    public void saveOrderPicture() {
        delegate.saveOrderPicture();
    }

    @Override
    @JavascriptInterface
    public void LogOff() {
        delegate.LogOff();
    }

    @Override
    @JavascriptInterface
    public void showMessageDialog(String message, String byInternalCall) {
        delegate.showMessageDialog(message, byInternalCall);
    }
}
