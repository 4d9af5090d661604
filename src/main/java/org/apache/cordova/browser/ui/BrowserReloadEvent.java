/*
 * Carries a target hash and an optional script. Exactly one of shouldReloadPage and shouldLoadJs
 * is true, chosen by whether js is null or empty: for example, "" asks for a reload, while "a()"
 * asks to run a().
 */
package org.apache.cordova.browser.ui;

import android.text.TextUtils;

/**
 * EventBus request to one browser page (its hashCode): reload the page, or run js in it.
 */
public class BrowserReloadEvent {

    public final int hash;
    public final String js;

    /**
     * An empty js asks for a reload.
     */
    public BrowserReloadEvent(int hash, String js) {
        this.hash = hash;
        this.js = js;
    }

    public boolean shouldReloadPage() {
        return TextUtils.isEmpty(js);
    }

    public boolean shouldLoadJs() {
        return !TextUtils.isEmpty(js);
    }
}
