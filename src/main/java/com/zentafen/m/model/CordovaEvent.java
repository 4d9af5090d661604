/*
 * Event base that carries a CordovaWebView in a transient field, so serialisation skips the view.
 */
package com.zentafen.m.model;

import org.apache.cordova.CordovaWebView;

public class CordovaEvent {
    protected transient CordovaWebView mCordovaWebView;

    public CordovaWebView getCordovaWebView() {
        return mCordovaWebView;
    }

    public void setCordovaWebView(CordovaWebView cordovaWebView) {
        mCordovaWebView = cordovaWebView;
    }
}
