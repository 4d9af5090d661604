/*
 * Unwraps a context through its chain of ContextWrapper bases until an Activity turns up. It also
 * tells whether that activity can still be used; contexts without an activity, such as the
 * application, count as alive.
 */
package com.calneno.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.FragmentActivity;

/**
 * Finds the activity behind a context and tells whether it is still alive.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    private static Activity findAnyActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // A context that neither is an Activity nor wraps another ends the search.
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // Guards against a wrapper that returns itself as base, which would loop forever.
            if (base == context) {
                return null;
            }
            context = base;
        }
        return null;
    }

    /**
     * The FragmentActivity the context is or wraps; null when there is none.
     */
    public static FragmentActivity getActivity(Context context) {
        Activity activity = findAnyActivity(context);
        // A plain Activity is found but still gives null here.
        return activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }

    /**
     * False for null, and for a context whose activity is finishing or destroyed; true for any
     * other context (e.g. the application).
     */
    public static boolean isActivityAlive(Context context) {
        if (context == null) {
            return false;
        }
        Activity activity = findAnyActivity(context);
        if (activity == null) {
            return true;
        }
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
