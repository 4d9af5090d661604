/*
 * Holds a page until release, which hides its keyboard once and then drops the reference, so later
 * calls do nothing.
 */
package com.calneno.common.tool;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keeps the soft keyboard of a page in check: release() closes it when the page goes away.
 */
public class KeyboardHelper {

    private Activity activity;

    public KeyboardHelper(Activity activity) {
        this.activity = activity;
    }

    /** Hides the keyboard if the page shows one, and lets go of the page. */
    public void release() {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            // With no focused view, the decor view still supplies the window token that
            // hideSoftInputFromWindow needs.
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        activity = null;
    }
}
