/*
 * Hosts the alert's web page in a transparent, clickable fragment bound to an AlertWebHelper. When
 * the view is created, initCordova inflates the web controller into the layout's container and
 * takes the URL from the helper. Once the activity exists, the page is loaded. After that the
 * helper drives the fragment through loadAlertUrl, reloadAlert and dismissAlert. Visibility
 * changes reach the page only while the helper's alert view is showing.
 */
package com.zentafen.m.feature.browser.alert;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zentafen.m.R;
import com.calneno.common.tool.ThreadUtils;

import org.apache.cordova.browser.ui.BaseAppWebFragment;

// 浮窗代码
public class AlertWebFragment extends BaseAppWebFragment<AlertWebViewController> {

    public AlertWebHelper alertController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // 避免浮窗点击穿透
        v.setClickable(true);
        // Color 0 is fully transparent ARGB, so the activity stays visible beneath any transparent
        // parts of the page.
        v.setBackgroundColor(0);
        return v;
    }


    /**
     * Called when the URL changes or the alert is reloaded, so that Back handling in closeAlert
     * cannot step into pages from an earlier alert.
     */
    private void clearWebHistory() {
        WebView webView = mWebViewLoader.getWebView();
        // 清理WebView浏览记录
        webView.clearHistory();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        load(true);
    }

    @NonNull
    @Override
    public AlertWebViewController createCordovaController() {
        return new AlertWebViewController(mActivity);
    }

    @Override
    public void load(boolean isFromNet) {
        mWebViewLoader.loadNow();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.common_framelayout;
    }

    private void initCordova(Bundle savedInstanceState) {

        ViewGroup container = (ViewGroup) findViewById(R.id.common_framelayout_container);
        mCordovaController.inflateView(container, savedInstanceState);
        mCordovaController.setWebClientCallback(this);
        mCordovaController.init();
        // alertController is normally set before the view is created. AlertWebHelper assigns it before
        // committing the fragment; a fragment rebuilt by the fragment manager has none.
        if (alertController != null) {
            setUrl(alertController.alertData.url);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initCordova(savedInstanceState);

    }

    @Override
    public void onVisibilityChanged(boolean visibleToUser) {
        // A fragment restored without a helper passes no visibility events to the page.
        if (alertController == null)
            return;

        View alertView = alertController.ensureAlertView();
        if (alertView == null || alertView.getVisibility() != View.VISIBLE)
            return;

        // 浮窗可见才需要通知页面onShow/onHide
        super.onVisibilityChanged(visibleToUser);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onClick(View v) {
        // 点击无事件
    }

    public void loadAlertUrl(String url) {
        boolean urlChanged = false;
        // An empty URL keeps the current one but still reloads. Example: if the current URL is
        // "a", loading "a" sets it again without clearing history, while loading "b" clears
        // history first.
        if (!TextUtils.isEmpty(url)) {
            urlChanged = !TextUtils.equals(getUrl(), url);
            setUrl(url);
        }
        if (urlChanged) {
            // URL更新，则重新加载之前清理浏览历史记录
            clearWebHistory();
        }
        load(true);
    }

    public void reloadAlert() {
        // Asks the helper to show the alert and then clears history on the UI thread. Nothing
        // happens if no helper is attached.
        if (alertController != null) {
            boolean shouldShow = true;
            alertController.showWhenReady(shouldShow);
            ThreadUtils.runOnUiThread(() -> {
                clearWebHistory();
            });
        }
    }

    public void dismissAlert() {
        if (alertController != null) {
            alertController.scheduleHide();
        }
    }

}
