/*
 * Gives a home tab's web view a chosen view id. setWebViewId only stores the id, and
 * createContentView puts it on mWebView right after the base class builds the content, so an id
 * set after that step never reaches the view.
 */
package com.zentafen.m.feature.home;

import android.app.Activity;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import org.apache.cordova.browser.controller.BaseWebViewController;

/**
 * Controller of a home tab's page. Each tab's web view gets its own id (from the tab config) so
 * the views of several tabs stay apart.
 */
public class HomeWebViewController extends BaseWebViewController {

    @IdRes
    private int webViewId = View.NO_ID;

    public HomeWebViewController(@NonNull Activity activity) {
        super(activity);
    }

    /**
     * Must be called before the view is created.
     */
    public void setWebViewId(@IdRes int webViewId) {
        this.webViewId = webViewId;
    }

    @Override
    protected View createContentView() {
        View content = super.createContentView();
        // NO_ID means no id was set, and the web view keeps whatever id the base class gave it.
        if (webViewId != View.NO_ID) {
            mWebView.setId(webViewId);
        }
        return content;
    }
}
