/*
 * Extends Cordova's chrome client; each override calls Cordova's handling first, then forwards
 * titles and progress to an optional IWebViewCallback. For full-screen video it records the
 * activity's requested orientation once, switches to the orientation getRequestedOrientation
 * gives, and restores the recorded value when the video view is hidden.
 */
package org.apache.cordova.browser.client;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The project's chrome client between Cordova's and the app's: it passes titles and progress to
 * its callback, turns the screen to the page's orientation while a video plays full screen, and
 * declares the old file chooser entry point that the app's clients answer.
 */
public class XWebChromeClient extends SystemWebChromeClient {

    protected Activity mActivity;
    protected IWebViewCallback mCallback;
    /**
     * The orientation to restore; null means no full-screen view is showing.
     */
    private Integer orientationBeforeFullscreen;

    /**
     * The activity is the one the engine's web view was created with.
     */
    public XWebChromeClient(SystemWebViewEngine parentEngine) {
        this(null, parentEngine);
    }

    public XWebChromeClient(Activity activity, SystemWebViewEngine parentEngine) {
        super(parentEngine);
        // Without an explicit activity, the one behind the engine's web view context is used; null
        // disables the orientation handling.
        mActivity = activity != null ? activity : findActivity(parentEngine.getView().getContext());
    }

    private static Activity findActivity(Context context) {
        // Walks through wrapper contexts until an Activity appears; a context that is no wrapper
        // ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void setCallback(IWebViewCallback callback) {
        mCallback = callback;
    }

    /**
     * The orientation a full-screen video is shown in; ActivityInfo.SCREEN_ORIENTATION_* value.
     */
    public int getRequestedOrientation() {
        // Subclasses override this to show full-screen video in another orientation.
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        if (mActivity != null) {
            // Saved only when null, so a second show without a hide keeps the first orientation
            // instead of the landscape one.
            if (orientationBeforeFullscreen == null) {
                orientationBeforeFullscreen = mActivity.getRequestedOrientation();
            }
            mActivity.setRequestedOrientation(getRequestedOrientation());
        }
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (mActivity != null && orientationBeforeFullscreen != null) {
            mActivity.setRequestedOrientation(orientationBeforeFullscreen);
            // Cleared so the next full-screen view records a fresh orientation.
            orientationBeforeFullscreen = null;
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (mCallback != null) {
            mCallback.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (mCallback != null) {
            mCallback.onProgressChanged(view, newProgress);
        }
    }

    /**
     * The file chooser entry point of WebViews before Android 5 (not in the SDK). Without a
     * chooser here the page gets no file.
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        if (uploadFile != null) {
            // Answering null ends the pending upload with no file, so the page is not left
            // waiting; subclasses override this to show a chooser.
            uploadFile.onReceiveValue(null);
        }
    }
}
