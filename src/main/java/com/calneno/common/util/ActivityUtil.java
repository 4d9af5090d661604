/*
 * Keeps a process-wide list of live activities, oldest first, fed by lifecycle callbacks once
 * register has run. It also offers the slide transitions used when pages open and close. The list
 * is synchronized so that callbacks and readers on other threads see whole updates, and readers
 * get copies rather than the list. Each transition helper replaces the system animation of the
 * start or finish called just before it.
 */
package com.calneno.common.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calneno.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Page transitions, and the stack of the app's live activities (oldest first).
 */
public final class ActivityUtil {

    private static final List<Activity> STACK = Collections.synchronizedList(new ArrayList<>());
    private static Application sApplication;

    private ActivityUtil() {
    }

    /**
     * Starts keeping the stack: an activity joins it when created and leaves it when destroyed
     * (or earlier through {@link #removeFromStack(Activity)}).
     */
    static synchronized void register(Application application) {
        // Registering the same application twice would add every activity twice, so a repeat call
        // is ignored.
        if (sApplication == application) {
            return;
        }
        // One application per process; a new one (a test's) starts with an empty stack.
        sApplication = application;
        // Activities of an earlier application are dropped before the new callbacks start adding.
        STACK.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                STACK.add(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Removes the first matching entry; after removeFromStack it finds nothing and
                // changes nothing.
                STACK.remove(activity);
            }
        });
    }

    /** A copy of the live activities, oldest first. */
    public static List<Activity> getActivities() {
        // Holds the list's lock while copying, so no add or remove lands mid-copy.
        synchronized (STACK) {
            return new ArrayList<>(STACK);
        }
    }

    /** Takes a finishing activity out of the stack before it is destroyed. */
    public static void removeFromStack(Activity activity) {
        STACK.remove(activity);
    }

    /** The new page slides in from the right; call right after starting it. */
    public static void applyOpenAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.common_slide_in_right, R.anim.common_slide_out_left);
    }

    /** The new page rises from the bottom; call right after starting it. */
    public static void applyAlternateOpenAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.common_slide_in_bottom, R.anim.common_anim_stay);
    }

    /** The finishing page slides out to the right; call right after finish(). */
    public static void applyExitTransition(Activity activity) {
        // The old page comes back from the left while this one leaves to the right, the reverse of
        // the open animation.
        activity.overridePendingTransition(R.anim.common_slide_in_left, R.anim.common_slide_out_right);
    }

    /** Finishes the page with the exit transition. */
    public static void finish(Activity activity) {
        activity.finish();
        // Must follow finish(), since the override applies to the transition just requested.
        applyExitTransition(activity);
    }
}
