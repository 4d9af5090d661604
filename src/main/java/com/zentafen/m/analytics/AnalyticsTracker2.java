/*
 * Logs the full text of an opening link as an "app_link" event through the shared tracker, and
 * skips a null link.
 */
package com.zentafen.m.analytics;

import android.net.Uri;

/**
 * Tracks how the app was opened from a link (deep link or push).
 */
public final class AnalyticsTracker2 {

    private AnalyticsTracker2() {
    }

    public static void trackLink(Uri uri) {
        if (uri != null) {
            AnalyticsTracker.getInstance().trackEvent("app_link", uri.toString());
        }
    }
}
