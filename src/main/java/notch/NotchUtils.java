/*
 * Reads the top safe inset of the display cutout from the activity's window, for the JavaScript
 * bridge's getNotchHeight.
 */
package notch;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Height of the display cutout (notch) at the top of the screen.
 */
public final class NotchUtils {

    private NotchUtils() {
    }

    /**
     * The cutout's safe inset at the top in pixels; 0 without a cutout, before API 28, or before
     * the window is attached.
     */
    public static int getNotchHeight(Activity activity) {
        // DisplayCutout exists only from API 28, so older devices and a null activity report 0.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        // Each step can be null before the decor view is attached to a window; any null along the
        // chain ends in 0 rather than an exception.
        View decorView = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        WindowInsets insets = decorView == null ? null : decorView.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
