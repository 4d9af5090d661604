/*
 * Reports a Cordova page's ready state together with the activity and web view it came from;
 * create fills the inherited web view field and the two fields declared here in one step.
 */
package com.zentafen.m.model;

import android.app.Activity;
import android.text.TextUtils;

import org.apache.cordova.CordovaWebView;

/**
 * A Cordova page's document.readyState report (window.zzcNativeBridge.onReadyStateChanged),
 * posted on EventBus with the page's activity and web view.
 */
public class WebStatus extends CordovaEvent {

    /**
     * Transient, so Java serialization and Gson leave the activity out of the event's serialised
     * form.
     */
    private transient Activity activity;
    private String readyState;

    public static WebStatus create(Activity activity, CordovaWebView cordovaWebView, String readyState) {
        WebStatus status = new WebStatus();
        status.activity = activity;
        status.mCordovaWebView = cordovaWebView;
        status.readyState = readyState;
        return status;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getReadyState() {
        return readyState;
    }

    /**
     * Still "loading" (or no state): the page's scripts are not ready.
     */
    public boolean isLoading() {
        // Case-insensitive, so "LOADING" counts too, while "interactive" or "complete" give false;
        // null or empty also counts as loading.
        return TextUtils.isEmpty(readyState) || "loading".equalsIgnoreCase(readyState);
    }
}
