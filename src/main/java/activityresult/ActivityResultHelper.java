/*
 * Routes activity results to per-request callbacks. startForResult stores the callback under the
 * activity and request code, then starts the activity. The activity forwards each result to
 * handleResult, which removes the matching callback and calls it once. release drops whatever is
 * left. All three share one map, guarded by the map's own lock.
 */
package activityresult;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Delivers an activity result to the callback registered for its request code, so the code that
 * started an activity can handle its result without overriding onActivityResult. The base
 * activities pass every result in through handleResult and drop their callbacks in release.
 */
public final class ActivityResultHelper {

    public interface ResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    /**
     * Activities are weak keys, so an activity that is never released is dropped once it is
     * collected. Each activity holds one callback per request code, and a second registration with
     * the same code replaces the first.
     */
    private static final Map<Activity, SparseArray<ResultCallback>> CALLBACKS = new WeakHashMap<>();

    private ActivityResultHelper() {
    }

    /**
     * Starts intent for a result; the callback gets it once, through handleResult.
     */
    public static void startForResult(Activity activity, Intent intent, int requestCode, ResultCallback callback) {
        // The callback is stored before the activity is started, so the result finds it.
        synchronized (CALLBACKS) {
            SparseArray<ResultCallback> callbacks = CALLBACKS.get(activity);
            if (callbacks == null) {
                callbacks = new SparseArray<>();
                CALLBACKS.put(activity, callbacks);
            }
            callbacks.put(requestCode, callback);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * True when a callback was registered for requestCode (it is then removed and called).
     */
    public static boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ResultCallback callback = null;
        synchronized (CALLBACKS) {
            SparseArray<ResultCallback> callbacks = CALLBACKS.get(activity);
            if (callbacks != null) {
                callback = callbacks.get(requestCode);
                callbacks.remove(requestCode);
                // Empty arrays are removed, so the map holds only activities still waiting on a
                // result.
                if (callbacks.size() == 0) {
                    CALLBACKS.remove(activity);
                }
            }
        }
        // An unknown request code or activity returns false and calls nothing.
        if (callback == null) {
            return false;
        }
        // The callback is called after leaving the lock, so other threads are not held while it
        // runs.
        callback.onActivityResult(resultCode, data);
        return true;
    }

    /**
     * Drops every callback still waiting for this activity.
     */
    public static void release(Activity activity) {
        synchronized (CALLBACKS) {
            CALLBACKS.remove(activity);
        }
    }
}
