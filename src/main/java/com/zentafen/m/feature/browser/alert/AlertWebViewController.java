/*
 * Web controller for alerts that shows no loading or error views and keeps the web view
 * transparent. It wipes history each time content is shown, so the alert page cannot go back to
 * earlier content.
 */
package com.zentafen.m.feature.browser.alert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.cordova.browser.controller.BaseWebViewController;

public class AlertWebViewController extends BaseWebViewController {

    public AlertWebViewController(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    protected View createLoadingView() {
        return null;
    }

    @Override
    protected View createErrorView() {
        return null;
    }

    @Override
    protected void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Color 0 is transparent, matching the fragment's transparent root view.
        mWebView.setBackgroundColor(0);
    }

    @Override
    public void showContentView() {
        super.showContentView();
        mWebView.clearHistory();
    }
}
