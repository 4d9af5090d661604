/*
 * Keeps one list of pages in the order they last came to the front, and getTopPage returns the
 * newest. All list access goes through synchronized methods, and references the garbage collector
 * has cleared are dropped whenever the list is walked.
 */
package screenshot;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the pages (activities and fragments) that are in front and so take part in screenshot
 * sharing: a page is added when it resumes or shows and removed when it pauses or hides. With no
 * page in front (the app is in the background, or between two screens) a screenshot has no page
 * to share it. Pages are held weakly and kept in the order they came to the front.
 */
public final class ScreenShotMonitor {

    private static final ScreenShotMonitor INSTANCE = new ScreenShotMonitor();

    /**
     * Holds Activity and Fragment instances as Object; the weak references keep this list from
     * holding a page in memory.
     */
    private final List<WeakReference<Object>> pages = new ArrayList<>();

    private ScreenShotMonitor() {
    }

    public static ScreenShotMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * The activity came to the front (onResume).
     */
    public void onActivityResume(Activity activity) {
        add(activity);
    }

    /**
     * The activity left the front (onPause).
     */
    public void onActivityPause(Activity activity) {
        remove(activity);
    }

    public void onFragmentResume(Fragment fragment) {
        add(fragment);
    }

    public void onFragmentPause(Fragment fragment) {
        remove(fragment);
    }

    /**
     * The page that came to the front last and is still there (an Activity or a Fragment), or
     * null.
     */
    public synchronized Object getTopPage() {
        prune();
        // Destroyed activities are pruned, but a fragment stays until it pauses or is collected.
        return pages.isEmpty() ? null : pages.get(pages.size() - 1).get();
    }

    private synchronized void add(Object page) {
        if (page == null) {
            return;
        }
        // A page is listed at most once, and a page that resumes again moves to the end as the top
        // page: resume A, resume B, resume A gives [B, A].
        remove(page);
        pages.add(new WeakReference<>(page));
    }

    private synchronized void remove(Object page) {
        Iterator<WeakReference<Object>> iterator = pages.iterator();
        while (iterator.hasNext()) {
            Object held = iterator.next().get();
            // Matches by identity, not equals, and drops cleared references in the same pass.
            if (held == null || held == page) {
                iterator.remove();
            }
        }
    }

    /**
     * Not synchronized itself; called only from getTopPage, which holds the lock.
     */
    private void prune() {
        Iterator<WeakReference<Object>> iterator = pages.iterator();
        while (iterator.hasNext()) {
            Object held = iterator.next().get();
            if (held == null || (held instanceof Activity && ((Activity) held).isDestroyed())) {
                iterator.remove();
            }
        }
    }
}
