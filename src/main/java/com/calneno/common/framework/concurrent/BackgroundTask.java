/*
 * Runs compute on a shared pool of daemon threads and posts its result to the main looper. The
 * builder only sets the callback on the task it wraps, and build returns that same instance. The
 * callback is read after compute finishes, so the last one set wins; with none set, the result is
 * dropped.
 */
package com.calneno.common.framework.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work done off the main thread whose result comes back on the main thread:
 * {@code BackgroundTask.of(task).setCallback(result -> ...).build().execute()}.
 * A task that throws logs the failure and reports nothing.
 */
public abstract class BackgroundTask<T> {

    private static final String TAG = "BackgroundTask";
    /**
     * The cached pool creates threads as needed and reuses idle ones; daemon threads do not keep
     * the JVM running.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "background-task");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ResultCallback<T> callback;

    /** The work; runs on a background thread. */
    protected abstract T compute();

    public static <T> Builder<T> of(BackgroundTask<T> task) {
        return new Builder<>(task);
    }

    /** Configures a task before it runs. */
    public static final class Builder<T> {
        private final BackgroundTask<T> task;

        private Builder(BackgroundTask<T> task) {
            this.task = task;
        }

        /** Called on the main thread with the result. */
        public Builder<T> setCallback(ResultCallback<T> callback) {
            task.callback = callback;
            return this;
        }

        public BackgroundTask<T> build() {
            return task;
        }
    }

    /** Runs the task on the shared background threads. */
    public void execute() {
        execute(EXECUTOR);
    }

    /**
     * Takes any executor; execute() passes the shared pool.
     */
    void execute(Executor executor) {
        executor.execute(() -> {
            final T result;
            try {
                result = compute();
            } catch (RuntimeException e) {
                Log.e(TAG, "task failed", e);
                return;
            }
            final ResultCallback<T> cb = callback;
            if (cb != null) {
                MAIN.post(() -> cb.onResult(result));
            }
        });
    }
}
