/*
 * Makes Robolectric's WebView behave like the engine: javascript: URLs are recorded and not
 * loaded, other URLs fall through to ShadowWebView, and that history then drives
 * canGoBackOrForward.
 */
package com.zentafen.m.feature.browser;

import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView made to answer as the engine does: a javascript: URL runs in the page
 * (kept as lastJavascript) without becoming the page's URL, and canGoBackOrForward follows the
 * history.
 */
@Implements(WebView.class)
public class EngineWebViewShadow extends ShadowWebView {
    /**
     * Holds only the most recent javascript: URL, prefix included; it is null until one is run.
     */
    String lastJavascript;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) {
            lastJavascript = url;
            return;
        }
        super.loadUrl(url);
    }

    @Implementation
    protected boolean canGoBackOrForward(int steps) {
        WebBackForwardList list = copyBackForwardList();
        int target = list.getCurrentIndex() + steps;
        // Example: with three entries and the current index at 2, steps -2 gives target 0 and
        // true, and steps 1 gives 3 and false; zero steps is always false.
        return steps != 0 && target >= 0 && target < list.getSize();
    }
}
