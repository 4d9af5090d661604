/*
 * Shows toasts from any thread by running the display itself on the main looper. Every show
 * overload ends in show(CharSequence, int), which calls showNow directly on the main thread or
 * posts it there. showNow cancels the toast held in sToast before showing the new one, so rapid
 * calls replace each other rather than queue.
 */
package com.calneno.common.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * Toasts from any thread; one toast at a time, a new one replaces the one showing.
 */
public final class ToastUtil {

    private static final String TAG = "ToastUtil";
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread first loads
     * the class.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Read and written only in showNow, which always runs on the main thread, so it needs no
     * locking.
     */
    private static Toast sToast;

    private ToastUtil() {
    }

    public static void show(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    /** Empty text shows nothing. */
    public static void show(CharSequence text, int duration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // On the main thread the toast shows at once instead of waiting for the next pass of the
        // message loop.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text, duration);
        } else {
            // The CharSequence is captured as given; a mutable one changed before the post runs
            // shows its new content.
            MAIN.post(() -> showNow(text, duration));
        }
    }

    public static void show(int resId) {
        show(resId, Toast.LENGTH_SHORT);
    }

    public static void show(int resId, int duration) {
        // The string is resolved with the app context, so it follows the app's resources rather
        // than an Activity's configuration.
        show(AppContextHolder.getContext().getString(resId), duration);
    }

    /** The string resource formatted with the arguments. */
    public static void show(int resId, Object... formatArgs) {
        // A call with a single extra int argument resolves to show(int, int) and treats it as a
        // duration, so a lone int format argument must be passed boxed or in an array.
        show(AppContextHolder.getContext().getString(resId, formatArgs), Toast.LENGTH_SHORT);
    }

    /** Logs the message at debug level and shows it. */
    public static void logDebug(String message) {
        // The message is logged whether or not it is empty; an empty one is then not shown.
        Log.d(TAG, message);
        show(message);
    }

    private static void showNow(CharSequence text, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(AppContextHolder.getContext(), text, duration);
        sToast.show();
    }
}
