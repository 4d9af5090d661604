/*
 * A self-reposting Runnable on a main-looper Handler drives the countdown. start fixes endTime
 * from uptimeMillis and schedules the first tick one second later. Each tick measures what is left
 * against endTime, reports it and schedules the next run at the next whole-second boundary.
 * running stops stale ticks, and the unsynchronized fields are read on the main thread where ticks
 * run.
 */
package com.zentafen.m.tool;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down whole seconds on the main thread: onStart when started, onTick once a second with
 * the seconds left, onFinish when it reaches zero. The end time is fixed at start, so slow ticks
 * do not stretch the countdown.
 */
public class CountDownHelper {

    public interface CountDownListener {
        void onStart();

        void onTick(long secondsLeft);

        void onFinish();
    }

    private static final long TICK_MS = 1000L;

    /**
     * The main looper makes ticks run on the main thread whichever thread created the helper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CountDownListener listener;
    /**
     * Used when setCountdown was never called.
     */
    private long seconds = 60;
    private long endTime;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick already queued when cancel ran exits without calling the listener.
            if (!running) {
                return;
            }
            // uptimeMillis does not advance during deep sleep, so the countdown pauses while the
            // device sleeps.
            long remainMs = endTime - SystemClock.uptimeMillis();
            if (remainMs <= 0) {
                running = false;
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }
            // Rounded up, so 59.2 s left shows as 60 until the next whole second.
            long secondsLeft = (remainMs + TICK_MS - 1) / TICK_MS;
            if (listener != null) {
                listener.onTick(secondsLeft);
            }
            // Lands the next tick on the next whole-second boundary: 59200 ms left gives 60 and a
            // 200 ms delay, and the next tick sees 59000 and reports 59. This delay always falls
            // between 1 and 1000 ms.
            long delay = remainMs - (secondsLeft - 1) * TICK_MS;
            handler.postDelayed(this, delay > 0 ? delay : TICK_MS);
        }
    };

    public void setListener(CountDownListener listener) {
        this.listener = listener;
    }

    /**
     * Length of the next countdown in seconds; takes effect on the next start().
     */
    public void setCountdown(long seconds) {
        this.seconds = seconds;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Restarts from the full length if already running. A length of zero or less finishes at
     * once.
     */
    public void start() {
        // Dropping a pending tick keeps a restart from running two tick chains.
        handler.removeCallbacks(tick);
        running = true;
        // A negative length is clamped to 0, so endTime is now.
        endTime = SystemClock.uptimeMillis() + Math.max(0, seconds) * TICK_MS;
        if (listener != null) {
            listener.onStart();
        }
        if (seconds <= 0) {
            // Run directly: with nothing left, onFinish follows onStart within start itself, and
            // no onTick is called.
            tick.run();
        } else {
            // The first tick comes a second in, so the full length is never reported: with 60, the
            // first onTick gives 59.
            handler.postDelayed(tick, TICK_MS);
        }
    }

    /**
     * Stops without calling onFinish.
     */
    public void cancel() {
        // Clearing running also stops a tick that is already executing from reposting.
        running = false;
        handler.removeCallbacks(tick);
    }
}
