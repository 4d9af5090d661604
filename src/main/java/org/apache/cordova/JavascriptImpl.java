/*
 * Answers the page-side calls of the native bridge for a web view owned by a WebViewController. It
 * reports readyState changes into the controller's ClientInfo and to an optional callback, answers
 * device queries (network, language, cutout height) from helper classes, and forwards tab lists to
 * the activity's BrowserModel. Bridge methods run on the WebView's JavaScript thread, not the UI
 * thread, so state shared with the UI thread goes through the volatile callback field or
 * runOnUiThread.
 */
package org.apache.cordova;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.calneno.common.util.JsonUtils;
import com.calneno.common.util.LocaleUtils;
import com.calneno.common.util.NetworkUtil;
import com.zentafen.m.feature.browser.BrowserModel;
import com.zentafen.m.feature.browser.ZZCJavascriptInterface;
import com.zentafen.m.model.MoreTabsEvent;

import java.util.Locale;

import notch.NotchUtils;

import org.apache.cordova.browser.client.H5Status;
import org.apache.cordova.browser.client.IWebViewCallback;
import org.apache.cordova.browser.controller.WebViewController;

/**
 * window.zzcNativeBridge for pages hosted by a controller: the same bridge ZZCCordovaActivity
 * gives its pages, plus setMoreTabs for the tabs of a multi-page browser. Called on the bridge's
 * thread.
 */
public class JavascriptImpl implements ZZCJavascriptInterface {

    private static final String TAG = "JavascriptImpl";
    private static final String NAME = "zzcNativeBridge";

    private final WebViewController controller;
    /**
     * Volatile because the UI thread sets it while bridge calls read it; null means readyState
     * changes only update ClientInfo.
     */
    private volatile IWebViewCallback callback;

    public JavascriptImpl(WebViewController controller) {
        this.controller = controller;
    }

    public void setWebClientCallback(IWebViewCallback callback) {
        this.callback = callback;
    }

    /**
     * The name pages reach this object by: window.zzcNativeBridge.
     */
    public String getName() {
        return NAME;
    }

    @JavascriptInterface
    @Override
    public void onReadyStateChanged(String readyState, String url) {
        LOG.d(TAG, "document.readyState --> " + readyState);
        H5Status status = H5Status.from(readyState);
        // An unrecognised readyState is dropped without touching ClientInfo or the callback.
        if (status == null) {
            return;
        }
        // ClientInfo is updated before the callback, so the callback already sees the new status.
        controller.getClientInfo().setWebStatus(status.value);
        // Read once into a local so the null check and the call use the same callback even if it
        // is replaced meanwhile.
        IWebViewCallback cb = callback;
        if (cb != null) {
            cb.onReadyStateChanged(controller.getWebView(), url, status);
        }
    }

    @JavascriptInterface
    @Override
    public void onReceiveJavascriptValue(String callbackID, String jsonParams, String resultType) {
        LOG.d(TAG, "onReceiveJavascriptValue " + jsonParams + " --> " + resultType);
    }

    @JavascriptInterface
    @Override
    public String getUserLocation() {
        return null;
    }

    @JavascriptInterface
    @Override
    public int getNetworkType() {
        return NetworkUtil.getNetworkType().getValue();
    }

    @JavascriptInterface
    @Override
    public boolean networkIsAvailable() {
        return NetworkUtil.isNetworkAvailable();
    }

    @JavascriptInterface
    @Override
    public String getSystemLanguage() {
        Locale locale = LocaleUtils.getLocale(controller.getActivity());
        // Language and country joined by a hyphen, e.g. en and US give en-US.
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    @JavascriptInterface
    @Override
    public int getNotchHeight() {
        return NotchUtils.getNotchHeight(controller.getActivity());
    }

    @JavascriptInterface
    @Override
    public void onMonitorLoadError(String error) {
    }

    @JavascriptInterface
    @Override
    public void onMonitorResourceTiming(String perf) {
    }

    /**
     * The tabs of a multi-page browser, as JSON {"data":[{"title","url","active"}, ...]}: shown by
     * MultiBrowserActivity when the page is in one.
     */
    @JavascriptInterface
    public void setMoreTabs(String json) {
        Activity activity = controller.getActivity();
        MoreTabsEvent event = JsonUtils.fromJson(json, MoreTabsEvent.class);
        // Nothing is posted when parsing gives null, the activity cannot host a ViewModel, or
        // BrowserModel.isBrowserContext rejects this activity and controller view.
        if (event == null || !(activity instanceof FragmentActivity)
                || !BrowserModel.isBrowserContext(activity, controller.getControllerView())) {
            return;
        }
        // The ViewModel lookup and post run on the UI thread; the activity used is the one checked
        // above.
        activity.runOnUiThread(() -> ViewModelProviders.of((FragmentActivity) activity)
                .get(BrowserModel.class).postMoreTabs(event));
    }
}
