/*
 * Turns raw touch events into five press-style callbacks (down, move in, move out, release inside,
 * release outside), deciding inside or outside by comparing the event's screen coordinates with
 * the view's on-screen bounds. onTouchEvent reads the listener and two flags. lockTouch silences
 * the callbacks, and setTouchListener installs a listener and clears both flags; a pending lock
 * also lifts itself through setTouchListener on the next up or cancel. Every event, locked or not,
 * still reaches the base class, and the constructors make the view clickable so it keeps getting
 * the rest of a gesture after the down event.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 按下、移入移出和抬起时回调监听器的TextView
 */
public class AudioTextView extends AppCompatTextView {

    /**
     * Callbacks fired from onTouchEvent. The move callbacks fire on every move event, not only
     * when the pointer crosses the edge, so a listener sees repeated onTouchMoveIn or
     * onTouchMoveOut calls.
     */
    public interface TouchListener {
        void onTouchDown(View view);

        void onTouchMoveIn(View view);

        void onTouchMoveOut(View view);

        void onTouchUpInside(View view);

        void onTouchUpOutside(View view);
    }

    private TouchListener listener;
    /**
     * While true, no listener callback fires; only setTouchListener clears it.
     */
    private boolean locked;
    /**
     * Set together with locked: when true, an up or cancel event during the lock reinstalls the
     * same listener, which unlocks.
     */
    private boolean pendingRelease;

    /**
     * Builds the view's screen rectangle from getLocationOnScreen plus the measured size, with
     * both edges inclusive. With the view at (100, 200) and 50 by 40 in size, point (150, 240)
     * sits on the bottom edge and counts as inside.
     */
    public static boolean isPointInView(View view, Point point) {
        if (view == null) {
            point.getClass();
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        int coordinate = point.x;
        if (coordinate >= left && coordinate <= right) {
            coordinate = point.y;
            return coordinate >= top && coordinate <= bottom;
        } else {
            return false;
        }
    }

    // 锁定后不再回调；releaseOnUp 为 true 时在抬起或取消时解锁
    public void lockTouch(boolean releaseOnUp) {
        this.locked = true;
        this.pendingRelease = releaseOnUp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.listener != null) {
            if (!this.locked) {
                // Raw coordinates are in screen space, the same space getLocationOnScreen reports,
                // so they need no translation before the test.
                boolean inside = isPointInView(this, new Point((int) event.getRawX(), (int) event.getRawY()));
                int action = event.getAction();
                // Action codes are 0 down, 1 up, 2 move and 3 cancel. Any other value goes
                // straight to the base class without a callback.
                if (action != 0) {
                    if (action != 1) {
                        if (action != 2) {
                            if (action != 3) {
                                return super.onTouchEvent(event);
                            }
                        } else {
                            if (inside) {
                                this.listener.onTouchMoveIn(this);
                            } else {
                                this.listener.onTouchMoveOut(this);
                            }

                            return super.onTouchEvent(event);
                        }
                    }

                    // Reached for both up (1) and cancel (3), so a cancel also reports up-inside
                    // or up-outside, depending on where the pointer last was.
                    if (inside) {
                        this.listener.onTouchUpInside(this);
                    } else {
                        this.listener.onTouchUpOutside(this);
                    }
                } else {
                    this.listener.onTouchDown(this);
                }
            } else if (this.pendingRelease) {
                int action = event.getAction();
                if (action == 1 || action == 3) {
                    // Reinstalling the current listener clears both flags, which ends the lock at
                    // the end of the gesture; callbacks resume from the next down.
                    this.setTouchListener(this.listener);
                }
            }
        }

        return super.onTouchEvent(event);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.listener = touchListener;
        this.locked = false;
        this.pendingRelease = false;
    }

    public AudioTextView(Context context) {
        super(context);
        this.setClickable(true);
    }

    public AudioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setClickable(true);
    }

    public AudioTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setClickable(true);
    }
}
