/*
 * Reads display metrics from the app context and pixel sizes from an Activity's default display.
 */
package com.calneno.common.util;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Screen sizes.
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Uses the application's resources, so the values follow the app's configuration rather
        // than one window's.
        return AppContextHolder.getContext().getResources().getDisplayMetrics();
    }

    /** The size apps can use, without the system bars the display reserves. */
    public static Point getUsableScreenSize(Activity activity) {
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // getSize leaves out system decorations, so with a navigation bar the height is smaller
        // than getRealSize's. Both follow the current rotation, so width and height swap in
        // landscape.
        display.getSize(size);
        return size;
    }

    /** The display's full size, system bars included. */
    public static Point getRealScreenSize(Activity activity) {
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealSize(size);
        return size;
    }
}
