/*
 * Builds the content view LCEWebViewController shows: a FrameLayout holding the web view inside a
 * SwipeRefreshLayout, with a horizontal progress bar laid over its top edge.
 */
package org.apache.cordova.browser.controller;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zentafen.app.util.UrlRouter;

/**
 * The app's page controller: the web view sits in a pull-to-refresh layout (off unless a page
 * enables it) under a thin progress bar, and new pages open through UrlRouter as in
 * BrowserActivity.
 */
public abstract class BaseWebViewController extends LCEWebViewController {

    public BaseWebViewController(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    protected View createContentView() {
        mWebView = createDefaultWebView();
        FrameLayout content = new FrameLayout(mActivity);

        mSwipeRefreshLayout = new SwipeRefreshLayout(mActivity);
        // The controller itself listens for refresh; the gesture stays disabled until a page turns
        // it on.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.addView(mWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(mSwipeRefreshLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mHorizontalPb = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
        // Max 100 matches the 0 to 100 progress the WebView reports; the bar starts hidden.
        mHorizontalPb.setMax(100);
        mHorizontalPb.setVisibility(View.GONE);
        // 2dp converted to pixels and truncated, e.g. 6 px at density 3 or 5 px at density 2.625.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                mActivity.getResources().getDisplayMetrics());
        // Added after the refresh layout so it draws above the web view.
        content.addView(mHorizontalPb, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        return content;
    }

    @Override
    public void onNewPage(WebView webView, String url) {
        // New pages leave this web view and go to UrlRouter with the activity as context.
        UrlRouter.openUrlFlagged(mActivity, url, true);
    }
}
