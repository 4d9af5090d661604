/*
 * Static helpers for views. The touch and click helpers replace the view's existing listener of
 * that kind, while the layout wait adds one. The long-click helper times the press with a
 * main-thread handler, then turns the release into a cancel so the view's own click does not also
 * fire. Each helper keeps its state inside the listener it installs, one set per view.
 */
package com.calneno.common.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

/**
 * Click handling the platform lacks: long clicks of a chosen length, counted quick clicks, a tap
 * passed on to a view, and a wait for a view's layout.
 */
public final class ClickHelper {

    /** Told of each click of a series; the count starts again after a pause longer than the interval. */
    public interface ClickListener {
        void onMultiClick(View v, int clickCount);
    }

    /** Called on each layout of the view until it returns true. */
    public interface OnLayoutListener<T extends View> {
        boolean onLayout(T view);
    }

    private ClickHelper() {
    }

    /**
     * The listener is called once the view has been held down for the duration, if the finger
     * stayed on it. The view's own clicks still work for shorter presses.
     */
    public static void setLongClickListener(View view, long duration, View.OnLongClickListener listener) {
        if (view == null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // A one-element array so the lambda and the touch listener can both change it; reset on
        // every press.
        final boolean[] fired = {false};
        final Runnable fire = () -> {
            fired[0] = true;
            listener.onLongClick(view);
        };
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        fired[0] = false;
                        // Unless a move or a release cancels it first, fire runs after duration
                        // ms.
                        handler.postDelayed(fire, duration);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving beyond the touch slop cancels the pending long click while the
                        // press goes on.
                        if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                            handler.removeCallbacks(fire);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (fired[0]) {
                            // Once fired, the release reaches the view as a cancel, so it does not
                            // also click. There is no break, so the timer is cleared below too.
                            event.setAction(MotionEvent.ACTION_CANCEL);
                        }
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(fire);
                        break;
                    default:
                        break;
                }
                // Returning false lets the view's own touch handling see every event, keeping
                // pressed states and short clicks working.
                return false;
            }
        });
    }

    /**
     * Counts clicks that follow each other within the interval (ms) and reports each with its
     * number in the series.
     */
    public static void bindMultiClick(View view, int interval, ClickListener listener) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            private long lastClick;
            private int count;

            @Override
            public void onClick(View v) {
                long now = SystemClock.uptimeMillis();
                // Example with interval 300: clicks at 1000, 1200 and 1600 ms report 1, 2, then 1,
                // since 400 ms passed before the third. The first click compares against 0 and so
                // starts at 1 once uptime exceeds the interval.
                count = now - lastClick <= interval ? count + 1 : 1;
                lastClick = now;
                listener.onMultiClick(v, count);
            }
        });
    }

    /**
     * Taps the view at the middle of its top edge, where a bar laid over it was clicked.
     */
    public static void clickWebView(View view) {
        if (view == null) {
            return;
        }
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // One pixel below the top edge, still inside the view.
        float y = 1f;
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Both events came from the pool and go back after the synchronous dispatch.
        down.recycle();
        up.recycle();
    }

    /**
     * Calls the listener on each layout of the view until it returns true, then stops listening.
     */
    public static <T extends View> void waitForLayout(T view, OnLayoutListener<T> listener) {
        if (view == null) {
            return;
        }
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (listener.onLayout(view)) {
                    // The view is asked for its observer again, because the one taken at
                    // registration may have been replaced.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // Forces a layout pass, so the listener runs at least once even on a view already laid
        // out.
        view.requestLayout();
    }
}
