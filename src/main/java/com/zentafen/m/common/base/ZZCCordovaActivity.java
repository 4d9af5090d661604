/*
 * Base Cordova activity that exposes native helpers to page JavaScript, tracks whether it is on
 * top and whether it has resumed before, and turns screenshot events into a share dialog. Each
 * setContentView override calls onAfterSetContentView, which registers the activity with EventBus;
 * onDestroy unregisters under the same condition. Pause and resume go to ScreenShotMonitor, and
 * every resume after the first hands pending links to the WebView and loads the next queued URL.
 * On a screenshot event while on top, the bitmap is cropped to screen height, share data for the
 * current URL is fetched, and the result, or an empty event on error, is drawn and shared.
 */
package com.zentafen.m.common.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.zentafen.m.R;
import com.zentafen.m.analytics.AnalyticsTracker;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.browser.ZZCJavascriptInterface;
import com.zentafen.m.feature.link.LinkActivity;
import com.zentafen.m.feature.share.ScreenShotEvent;
import com.zentafen.m.feature.share.ShareContent;
import com.zentafen.m.feature.share.ShareHelper;
import com.zentafen.m.feature.share.ShareItem;
import com.zentafen.m.feature.topbar.TopBarItem;
import com.zentafen.m.model.WebStatus;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.ResponseCallback2;
import com.zentafen.m.tool.image.ScreenshotDetector;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.LocaleUtils;
import com.calneno.common.util.NetworkUtil;
import com.calneno.common.util.image.ImageUtils;
import com.calneno.common.view.XSwipeRefreshLayout;

import java.util.Locale;

import activityresult.ActivityResultHelper;

import notch.NotchUtils;

import org.apache.cordova.CompatCordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.plugin.SharePlugin;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.tool.WebViewLoaderQueue;
import org.apache.cordova.util.AppUrlUtils;
import org.apache.cordova.util.JSUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screenshot.ScreenShotMonitor;

public abstract class ZZCCordovaActivity extends CompatCordovaActivity implements ZZCJavascriptInterface {

    /**
     * Posts only when the status belongs to the URL appView currently shows, so reports from a
     * page already left are dropped.
     */
    private void postWebStatus(String url, String readyState) {
        if (appView != null && TextUtils.equals(appView.getUrl(), url)) {
            EventBus.getDefault().post(WebStatus.create(this, appView, readyState));
        }
    }

    /**
     * Used as the share dialog's result listener; does nothing when no SharePlugin is attached to
     * appView.
     */
    private void notifyScreenshotShared(ShareItem shareItem) {
        SharePlugin sharePlugin = BasePlugin.getInstance(appView, SharePlugin.class);
        if (sharePlugin != null) {
            sharePlugin.onScreenshotShared(shareItem);
        }
    }

    @JavascriptInterface
    @Override
    public void onReadyStateChanged(final String readyState, final String url) {
        LOG.d("onReadyStateChanged", "document.readyState --> " + readyState);

        // JavascriptInterface methods run off the UI thread, while appView must be read on it, so
        // the post is moved to the UI thread.
        runOnUiThread(() -> postWebStatus(url, readyState));
    }

    @JavascriptInterface
    @Override
    public void onReceiveJavascriptValue(String id, String value, String type) {
        LOG.d("onReceiveJavascriptValue", value + " --> " + type);
    }

    @Override
    public void displayError(String title, String message, String buttonLabel, boolean exit) {

    }

    @JavascriptInterface
    @Override
    public boolean networkIsAvailable() {
        return NetworkUtil.isNetworkAvailable();
    }

    @JavascriptInterface
    @Override
    public int getNetworkType() {
        return NetworkUtil.getNetworkType().getValue();
    }

    /**
     * Subclasses override this; returning null makes hideLoadingView do nothing.
     */
    public View getLoadingView() {
        return null;
    }

    public XSwipeRefreshLayout getRefreshLayout(WebView view) {
        return null;
    }

    @JavascriptInterface
    @Override
    public String getUserLocation() {
        return null;
    }

    public void hideLoadingView(WebView view) {
        // 隐藏 Loading view
        if (getLoadingView() != null) {
            getLoadingView().setVisibility(View.GONE);
        }
    }

    protected boolean isCustomTitleEnabled() {
        return false;
    }

    @JavascriptInterface
    @Override
    public int getNotchHeight() {
        return NotchUtils.getNotchHeight(this);
    }

    // -1: never resumed, 1: first resume, 0: later resumes
    private int resumeState = -1;

    /**
     * Starts true, is cleared in onPause and set again in onResume; isVisible and
     * onScreenShotEvent read it.
     */
    protected boolean pageOnTop = true;

    public boolean isFirstResumed() {
        return resumeState == 1;
    }

    public boolean isOnTop() {
        return pageOnTop;
    }


    @Override
    protected void onPause() {
        // Cleared before super.onPause so anything running during the pause already sees the page
        // as not on top.
        pageOnTop = false;

        super.onPause();
        ScreenShotMonitor.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        pageOnTop = true;

        // First resume moves -1 to 1, so isFirstResumed is true; the second moves 1 to 0, and it
        // stays 0 afterwards.
        resumeState = resumeState == -1 ? 1 : 0;

        super.onResume();

        // Runs after super.onResume, with start true only on the first resume.
        onPageResume(isFirstResumed());

        ScreenShotMonitor.getInstance().onActivityResume(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hook runs after super.onCreate and before any setContentView call a subclass makes.
        onBeforSetContentView();
    }


    @Override
    public void onDestroy() {
        // Same condition as the registration in onAfterSetContentView.
        if (shouldRegisterEventBus()) {
            EventBus.getDefault().unregister(this);
        }

        // Closes any open share dialog so it does not outlive the activity.
        if (shareDialog != null) {
            shareDialog.dismissDialog();
        }

        super.onDestroy();
        ActivityResultHelper.release(this);
    }

    protected boolean shouldRegisterEventBus() {
        return true;
    }


    protected void onBeforSetContentView() {
    }

    protected void onAfterSetContentView() {
        // Registration is tied to setting the content view, not to onCreate.
        if (shouldRegisterEventBus()) {
            EventBus.getDefault().register(this);
        }

        // Outside production the development flag overlay is inflated; layouts without the stub
        // skip it.
        if (!NetworkConfig.isProduction()) {
            ViewStub stub = (ViewStub) findViewById(R.id.vs_view_flag_dev);
            if (stub != null) {
                stub.inflate();
            }
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        onAfterSetContentView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onAfterSetContentView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onAfterSetContentView();
    }

    protected void onPageResume(boolean start) {
        // The first resume does nothing here; only returns to this activity process pending links
        // and queued URLs.
        if (!start) {
            if (appView != null && appView.getView() != null) {
                LinkActivity.handlePendingLink(this, (SystemWebView) appView.getView());
            }

            WebViewLoaderQueue.getInstance().popAndLoadUrl();
        }
    }

    /**
     * True only while on top and when the given WebView is the one hosted by appView; any other
     * WebView counts as not visible.
     */
    public boolean isVisible(WebView view) {
        return pageOnTop
                && view != null
                && appView != null
                && appView.getView() != null
                && appView.getView() == view;
    }

    /**
     * 添加 Javascript Bridge
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    protected void addJavascriptBridge(WebView mWebView, Object obj) {
        LOG.d("MBrowserActivity", "addJavascriptInterface()");
        // Page scripts reach obj's annotated methods as window.zzcNativeBridge.
        mWebView.addJavascriptInterface(obj, "zzcNativeBridge");
        AnalyticsTracker.getInstance().attachWebView(mWebView);
    }

    /**
     * 执行 javascript
     */
    public void loadJavascript(String... javascripts) {
        // Does nothing until appView and its view exist.
        if (appView != null && appView.getView() != null) {
            JSUtils.loadJavascript(((SystemWebView) appView.getView()), javascripts);
        }
    }

    /**
     * 触发 window.zzc 事件
     */
    public void jsTrigger(String eventName, String eventData) {
        // eventName goes inside single quotes and eventData is inserted raw as a script
        // expression: name "login" with empty data gives window.zzc.trigger('login'); data "{a:1}"
        // gives window.zzc.trigger('login', {a:1}).
        if (TextUtils.isEmpty(eventData)) {
            loadJavascript("window.zzc.trigger", "window.zzc.trigger('" + eventName + "');");
        } else {
            loadJavascript("window.zzc.trigger", "window.zzc.trigger('" + eventName + "', " + eventData + ");");
        }
    }

    protected boolean isLogined() {
        return MainApplication.getInstance().getAccount().isLogined();
    }

    @JavascriptInterface
    @Override
    public String getSystemLanguage() {
        // For language "en" and country "US" this returns "en-US"; an empty country gives "en-".
        Locale locale = LocaleUtils.getLocale(this);
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return language + "-" + country;
    }

    /**
     * Destroys the Cordova view first, then detaches the WebView from its parent and clears its
     * children; exceptions are logged so teardown never throws.
     */
    protected void destroyWebView(CordovaWebView cordovaWebView, WebView systemWebView) {
        if (cordovaWebView != null) {
            try {
                cordovaWebView.handleDestroy();
                if (systemWebView != null) {
                    ViewParent parent = systemWebView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(systemWebView);
                    }
                    systemWebView.removeAllViews();
                }
            } catch (Exception e) {
                LOG.e("CordovaActivity", "Exception", e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results are also forwarded to ActivityResultHelper after the superclass has handled
        // them.
        ActivityResultHelper.handleResult(this, requestCode, resultCode, intent);
    }

    /********************************************
     **
     ** 截屏分享
     **
     ********************************************/

    protected ShareHelper shareDialog;

    /**
     * Returns quietly when there is no event or no detector.
     */
    private void drawScreenShot(ScreenShotEvent event) {
        ScreenshotDetector shotTool = MainApplication.getInstance().getScreenshotDetector();
        if (event == null || shotTool == null) {
            return;
        }

        Bitmap originalScreenShot = shotTool.createShareBitmap(event);
        // cropToScreen is passed a 15 dp value in pixels.
        Bitmap keepScreenShot = shotTool.cropToScreen(originalScreenShot, DensityUtils.dp2px(15.0F));

        // The original is recycled only when cropping returned a different bitmap; recycling the
        // same object would break the image about to be shared.
        if (originalScreenShot != null && !originalScreenShot.isRecycled() && originalScreenShot != keepScreenShot) {
            originalScreenShot.recycle();
        }

        // The cropped bitmap is passed as both image and kept shot, with the event's raw
        // screenshot as the background mask.
        shareScreenShot(keepScreenShot, keepScreenShot, event.getBitmap());
    }

    private void shareScreenShot(Bitmap originScreenShot, Bitmap keepScreenShot, Bitmap bgMask) {
        if (originScreenShot == null) {
            return;
        }

        // Thumbnail is scaled to a 200 dp square from the shared image.
        int thumbSize = DensityUtils.dp2px(200.0F);
        Bitmap thumbBitmap = ImageUtils.scaleBitmap(originScreenShot, thumbSize, thumbSize);

        // TopBarItem serves as the ShareContent carrying image, thumbnail and title.
        ShareContent shareContent = new TopBarItem();
        shareContent.setImage(originScreenShot);
        shareContent.setThumbnail(thumbBitmap);
        shareContent.setTitle(getString(R.string.share_screenshot));

        // Any open dialog is dismissed before it is replaced, so only one is shown.
        if (shareDialog != null) {
            shareDialog.dismissDialog();
        }

        shareDialog = new ShareHelper();
        shareDialog.shareWithImages(this, shareContent, keepScreenShot, bgMask);
        shareDialog.setResultListener(this::notifyScreenshotShared);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenShotEvent(final ScreenShotEvent event) {
        Bitmap bitmap = event.getBitmap();
        // Ignored when another page is on top or the event carries no bitmap.
        if (pageOnTop && bitmap != null) {

            // 不用全屏，超过屏幕的长度就裁剪.
            int screenHeight = ScreenshotDetector.getScreenSize(this).y;
            // For example, a 1080x4000 shot on a screen 2340 pixels tall keeps only the top
            // 1080x2340 region.
            if (bitmap.getHeight() > screenHeight) {
                bitmap = ImageUtils.createBitmap(bitmap, 0, 0, bitmap.getWidth(), screenHeight, true);
            }


            if (appView == null) {
                return;
            }
            String currentUrl = appView.getUrl();
            if (TextUtils.isEmpty(currentUrl)) {
                return;
            }

            final Bitmap shot = bitmap;
            // The anchor is stripped from the URL before the request; both success and error end
            // in drawScreenShot, so a failed request still shares the image without server data.
            ServerApi.getInstance().getShareData(AppUrlUtils.stripAnchor(currentUrl), new ResponseCallback2<ScreenShotEvent>() {
                @Override
                public void onSuccess(ScreenShotEvent data) {
                    data.setBitmap(shot);
                    drawScreenShot(data);
                }

                @Override
                public void onError(String message, Throwable e) {
                    ScreenShotEvent event1 = new ScreenShotEvent();
                    event1.setBitmap(shot);
                    drawScreenShot(event1);
                }
            });
        }
    }

}
