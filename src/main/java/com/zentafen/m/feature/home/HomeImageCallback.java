/*
 * Connects screenshot detection to the home activity. A detected bitmap goes to ScreenshotPoster
 * along with this callback. Whether a given uri should be intercepted is decided by HomeActivity's
 * static check, using the activity held here.
 */
package com.zentafen.m.feature.home;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zentafen.m.tool.image.ScreenshotDetector;
import com.zentafen.m.tool.image.ScreenshotPoster;

public final class HomeImageCallback implements ScreenshotDetector.ScreenshotListener {
    public final HomeActivity activity;

    public HomeImageCallback(HomeActivity screenshotDetector) {
        this.activity = screenshotDetector;
    }

    @Override
    public void onScreenshot(Bitmap image) {
        ScreenshotPoster.postScreenshot(this, image);
    }

    @Override
    public final boolean shouldIntercept(Uri uri, long dateAdded) {
        return HomeActivity.shouldInterceptScreenshot(this.activity, uri, dateAdded);
    }
}
