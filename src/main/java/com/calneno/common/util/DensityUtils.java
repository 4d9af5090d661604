/*
 * Converts dp to pixels with the density read from the application context's display metrics on
 * each call.
 */
package com.calneno.common.util;

import android.util.DisplayMetrics;

/**
 * dp to pixel conversion with the app's display density.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    private static DisplayMetrics metrics() {
        return AppContextHolder.getContext().getResources().getDisplayMetrics();
    }

    /**
     * dp to pixels, rounded: 15dp at density 3 gives 45.
     */
    public static int dp2px(float dp) {
        // Adding 0.5 before the cast rounds positive results: 10dp at density 1.5 gives 15.5, cut
        // to 15.
        return (int) (dp * getDensity() + 0.5f);
    }

    /** The display density (pixels per dp). */
    public static float getDensity() {
        return metrics().density;
    }
}
