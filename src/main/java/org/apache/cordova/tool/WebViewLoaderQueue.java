/*
 * Keeps one app-wide list of waiting helpers sorted by index, plus a single loading slot. Only
 * popAndLoadUrl fills that slot. It is called from enqueue when idle, from the timeout, from
 * remove, and by outside code when a page ends. The timeout runs on the main thread.
 */
package org.apache.cordova.tool;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads waiting pages one at a time, lowest index first: the next starts when the current one
 * finishes or fails (popAndLoadUrl), or after the current one's waitTime. Used on the UI thread.
 */
public class WebViewLoaderQueue {

    private static final WebViewLoaderQueue INSTANCE = new WebViewLoaderQueue();

    private final List<WebViewHelper> waiting = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebViewHelper loading;
    private final Runnable timeout = this::popAndLoadUrl;

    private WebViewLoaderQueue() {
    }

    public static WebViewLoaderQueue getInstance() {
        return INSTANCE;
    }

    /**
     * Queues helper (once) and loads it at once when nothing else is loading.
     */
    public void enqueue(WebViewHelper helper) {
        if (helper == null) {
            return;
        }
        // Taking it out first keeps a helper in the list only once; queuing it again moves it to
        // its new place.
        waiting.remove(helper);
        int position = 0;
        // Inserts after every entry with an equal or lower index, so equal indexes keep arrival
        // order: indexes [1,3,3] plus 2 gives [1,2,3,3].
        while (position < waiting.size() && waiting.get(position).getIndex() <= helper.getIndex()) {
            position++;
        }
        waiting.add(position, helper);
        if (loading == null) {
            popAndLoadUrl();
        }
    }

    /**
     * The current page is done (or no longer matters): loads the next waiting one, if any.
     */
    public void popAndLoadUrl() {
        // Cancels the previous page's timer so it cannot skip the page started here.
        handler.removeCallbacks(timeout);
        loading = null;
        if (waiting.isEmpty()) {
            return;
        }
        WebViewHelper next = waiting.remove(0);
        loading = next;
        next.loadNow();
        // A waitTime of 0 or less sets no timer; the queue then waits for popAndLoadUrl or remove.
        if (next.getWaitTime() > 0) {
            handler.postDelayed(timeout, next.getWaitTime());
        }
    }

    /**
     * Drops helper (its page is going away); when it was loading, the next one starts.
     */
    public void remove(WebViewHelper helper) {
        waiting.remove(helper);
        if (helper != null && loading == helper) {
            popAndLoadUrl();
        }
    }
}
