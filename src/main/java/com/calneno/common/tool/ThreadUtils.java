/*
 * A shared main-thread handler and a cached pool of daemon background threads. runOnUiThread runs
 * inline when already on the main thread, whereas post always queues, so the runnable runs after
 * the current main-thread work.
 */
package com.calneno.common.tool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main thread and a shared pool of background threads.
 */
public final class ThreadUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The pool grows on demand and reuses idle threads; because they are daemons, they do not hold
     * the JVM open.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "thread-utils");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadUtils() {
    }

    /** Runs at once when on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    /** Queues it on the main thread, to run after the current work (even from the main thread). */
    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }
}
