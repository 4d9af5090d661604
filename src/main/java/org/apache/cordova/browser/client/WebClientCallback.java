/*
 * Default IWebViewCallback that turns page events into the loading, content and error views of an
 * LCEWebViewController and hands new-page requests back to the controller that created it.
 */
package org.apache.cordova.browser.client;

import android.webkit.WebView;

import org.apache.cordova.browser.controller.LCEWebViewController;
import org.apache.cordova.browser.controller.WebViewController;

/**
 * The callback a controller uses when no host has set one: loading, content and error views
 * follow the page, and new pages go to the controller.
 */
public class WebClientCallback implements IWebViewCallback {

    private final WebViewController controller;

    public WebClientCallback(WebViewController controller) {
        this.controller = controller;
    }

    /**
     * Null for controllers without LCE views, which makes every view update below a no-op; titles
     * and readyState are ignored either way.
     */
    private LCEWebViewController lce() {
        return controller instanceof LCEWebViewController ? (LCEWebViewController) controller : null;
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        LCEWebViewController lce = lce();
        if (lce != null) {
            lce.showLoadingView();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LCEWebViewController lce = lce();
        if (lce != null) {
            // After a failed load the error view stays up; only a page that finished without error
            // swaps to content, and the loading view is hidden in both cases.
            if (!controller.getClientInfo().isError()) {
                lce.showContentView();
            }
            lce.hideLoadingView();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LCEWebViewController lce = lce();
        if (lce != null) {
            lce.showErrorView();
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        LCEWebViewController lce = lce();
        if (lce != null) {
            lce.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReadyStateChanged(WebView view, String url, H5Status status) {
    }

    @Override
    public void onNewPage(WebView view, String url) {
        // The controller decides how the page opens, e.g. BaseWebViewController routes it through
        // UrlRouter.
        controller.onNewPage(view, url);
    }
}
