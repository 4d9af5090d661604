/*
 * Web view controller that runs the base loading-view handling first. Then, when its activity is a
 * MultiBrowserActivity, it tells that activity to show its loading view or to update its title
 * visibility.
 */
package com.zentafen.m.feature.browser;

import android.app.Activity;

import androidx.annotation.NonNull;

import org.apache.cordova.browser.controller.BaseWebViewController;

public class BrowserWebViewController extends BaseWebViewController {

    public BrowserWebViewController(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void hideLoadingView() {
        super.hideLoadingView();
        if (mActivity instanceof MultiBrowserActivity) {
            ((MultiBrowserActivity) mActivity).updateTitleVisibility();
        }
    }

    @Override
    public void showLoadingView() {
        super.showLoadingView();
        if (mActivity instanceof MultiBrowserActivity) {
            ((MultiBrowserActivity) mActivity).showLoadingView();
        }
    }
}
