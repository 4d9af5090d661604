/*
 * Hides the soft keyboard that belongs to the window the given view is attached to; a null context
 * or view does nothing.
 */
package com.calneno.common.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The soft keyboard.
 */
public final class InputUtil {

    private InputUtil() {
    }

    public static void hideSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 sets no HIDE_IMPLICIT_ONLY restriction.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
