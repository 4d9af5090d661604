/*
 * Schedules one self-reposting Runnable on the main looper. tick holds the current one, and stop
 * or a new start removes it before replacing it.
 */
package com.calneno.common.tool;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay and then at a fixed period until stopped.
 */
public class AutoScrollTimer {

    /** The repeated work. */
    public interface Task {
        void run();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick;

    public boolean isRunning() {
        return tick != null;
    }

    /** Starts (or restarts) with the task: first after delay ms, then every period ms. */
    public void start(Task task, long delay, long period) {
        stop();
        tick = new Runnable() {
            @Override
            public void run() {
                // A runnable from an earlier start that still gets to run stops here instead of
                // reposting.
                if (tick != this) {
                    return;
                }
                // Reposting before the task runs keeps the period measured from each tick's start.
                // It also lets a task that calls stop remove the next tick.
                handler.postDelayed(this, period);
                task.run();
            }
        };
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        if (tick != null) {
            handler.removeCallbacks(tick);
            tick = null;
        }
    }
}
