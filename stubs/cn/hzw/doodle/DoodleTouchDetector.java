/*
 * Stand-in for cn.hzw.doodle (Doodle 5.5, not on Maven Central): the few members the order photo
 * camera uses.
 */
package cn.hzw.doodle;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Feeds single-finger touches of the doodle view to its gesture listener.
 */
public class DoodleTouchDetector {

    private final DoodleOnTouchGestureListener listener;

    public DoodleTouchDetector(Context context, DoodleOnTouchGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onStrokeStart(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                listener.onStroke(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                listener.onStrokeEnd(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_CANCEL:
                listener.onStrokeEnd(event.getX(), event.getY());
                return true;
            default:
                return false;
        }
    }
}
