/*
 * Sets the status bar's colour, icon shade and transparency on an activity's window. It also gives
 * the helpers these need: the bar's height, a brightness test for choosing the icon shade, and a
 * colour darkening. Each setter works on the window and its decor view at call time and keeps no
 * state of its own. setTransparentStatusBar marks the view it shifts so that later calls leave it
 * where it is.
 */
package com.calneno.common.util.statusbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour, icon mode and transparency.
 */
public final class StatusBarUtils {

    /**
     * Tag put on an offset view once it has been moved, so repeated calls on the same view don't
     * add the height a second time.
     */
    private static final String TAG_OFFSET = "status_bar_offset";

    private StatusBarUtils() {
    }

    /**
     * The status bar's height in pixels, from the system dimension (24dp when it is not found).
     */
    public static int getStatusBarHeight(Context context) {
        // An id of 0 means the system has no such dimension, and then the fallback is used.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            int height = context.getResources().getDimensionPixelSize(resId);
            if (height > 0) {
                return height;
            }
        }
        // Converts 24dp to pixels, rounded to nearest: at density 2.75, 24 * 2.75 + 0.5 = 66.5,
        // cast to 66.
        return (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Whether the colour's perceived brightness (0..255, 0.299R + 0.587G + 0.114B) reaches the
     * threshold. Transparent colours count as light.
     */
    public static boolean isLightColor(int color, int threshold) {
        if (Color.alpha(color) == 0) {
            return true;
        }
        // Example: opaque pure red gives 0.299 * 255 ≈ 76.2, so it is dark for a threshold of 128;
        // white gives 255.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness >= threshold;
    }

    /**
     * The colour darkened by alpha (0 keeps it, 255 gives black), opaque.
     */
    public static int blendColor(int color, int alpha) {
        if (alpha <= 0) {
            // OR-ing in the alpha byte makes the colour opaque without changing its red, green or
            // blue.
            return color | 0xff000000;
        }
        // Alphas above 255 clamp to black. With alpha 128, a = 1 - 128/255 ≈ 0.498, so a red
        // channel of 200 becomes (int)(99.6 + 0.5) = 100.
        float a = 1 - Math.min(alpha, 255) / 255f;
        int red = (int) (Color.red(color) * a + 0.5);
        int green = (int) (Color.green(color) * a + 0.5);
        int blue = (int) (Color.blue(color) * a + 0.5);
        return Color.rgb(red, green, blue);
    }

    /**
     * Colours the status bar with the colour darkened by alpha (see {@link #blendColor}).
     */
    public static void setStatusBarColor(Activity activity, int color, int alpha) {
        Window window = activity.getWindow();
        // The window paints a status bar colour only with this flag set, and a translucent status
        // bar ignores the colour, so that flag is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(blendColor(color, alpha));
    }

    /**
     * Light mode gives dark status bar icons (for a light background); otherwise the icons are
     * light. Returns false where the system can't change the icons (before Android 6).
     */
    public static boolean setStatusBarLightMode(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        // Starts from the current flags so other system UI flags, such as those set by
        // setTransparentStatusBar, are kept.
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
        return true;
    }

    /**
     * Makes the status bar transparent with the content drawn below it. The offset view, if any,
     * is moved down by the status bar's height (once), so it stays below the bar.
     */
    public static void setTransparentStatusBar(Activity activity, View offsetView) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        // LAYOUT_FULLSCREEN lets the content draw under the status bar; LAYOUT_STABLE keeps the
        // insets the layout sees from changing when the system bars show or hide.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (offsetView != null && !TAG_OFFSET.equals(offsetView.getTag())) {
            ViewGroup.LayoutParams lp = offsetView.getLayoutParams();
            // Views with margin params are moved by their top margin; others grow their top
            // padding, so their content moves down instead.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).topMargin += getStatusBarHeight(activity);
                offsetView.setLayoutParams(lp);
            } else {
                offsetView.setPadding(offsetView.getPaddingLeft(),
                        offsetView.getPaddingTop() + getStatusBarHeight(activity),
                        offsetView.getPaddingRight(), offsetView.getPaddingBottom());
            }
            offsetView.setTag(TAG_OFFSET);
        }
    }
}
