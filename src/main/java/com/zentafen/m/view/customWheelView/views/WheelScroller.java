/*
 * Turns touch drags, flings and programmatic scrolls into vertical pixel deltas for a
 * ScrollListener. Drags are forwarded directly from onTouchEvent. Flings and startScroll animate a
 * Scroller that the Handler advances one step per message, each time reporting the change since
 * the previous step. A finished MSG_SCROLL run calls onScrollFinished and hands over to
 * MSG_FINISH, whose completion calls onScrollStopped. The scrolling flag keeps onScrollStarted and
 * onScrollStopped paired.
 */
package com.zentafen.m.view.customWheelView.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class WheelScroller {

    // Time to scroll
    private final static int DEFAULT_SCROLL_DURATION = 400;

    // Remaining distance below which scrolling is treated as done
    public static final int MIN_DELTA_FOR_SCROLLING = 1;

    /**
     * Scrolling listener interface
     */
    public interface ScrollListener {
        void onScrollStarted();

        void onScrollFinished();

        void onScrollBy(int scrollY);

        void onScrollStopped();
    }


    private ScrollListener listener;
    private Context context;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    private float lastTouchY;

    private boolean scrolling;

    // Current scrolling position
    private int currentY;

    private final int MSG_SCROLL = 0;
    private final int MSG_FINISH = 1;

    public WheelScroller(Context context, ScrollListener listener) {
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        scroller = new Scroller(context);

        this.listener = listener;
        this.context = context;
    }

    /**
     * A field initializer, so it exists before the constructor hands it to the GestureDetector;
     * drag movement is applied in onTouchEvent rather than in onScroll.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The fling starts at 0 with the velocity negated: a downward fling (positive
                    // velocityY) moves the Scroller negative, and the previous-minus-current delta
                    // in the handler then comes out positive, the same sign a downward drag gives.
                    currentY = 0;
                    scroller.fling(0, currentY, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                    postMessage(MSG_SCROLL);
                    return true;
                }
            };

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread creating
     * this object, which must have one; each message advances the Scroller once and re-sends
     * itself until the Scroller finishes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            // Previous minus current position, so startScroll(100) delivers deltas that sum to
            // -100.
            int delta = currentY - y;
            currentY = y;

            if (delta != 0) {
                listener.onScrollBy(delta);
            }

            // Positions are ints, so this forces the Scroller finished as soon as it reaches its
            // final Y, without waiting out the rest of the duration.
            if (Math.abs(y - scroller.getFinalY()) < 1) {
                scroller.getFinalY();
                scroller.forceFinished(true);
            }

            if (!scroller.isFinished()) {
                handler.sendEmptyMessage(msg.what);
            } else if (msg.what == MSG_SCROLL) {
                finishScroll();
            } else {
                endScroll();
            }
        }

    };

    private void cancelMessages() {
        handler.removeMessages(MSG_SCROLL);
        handler.removeMessages(MSG_FINISH);
    }

    /**
     * If onScrollFinished starts a new scroll, the MSG_FINISH posted next cancels that scroll's
     * MSG_SCROLL and drives the animation itself, so it ends in onScrollStopped rather than
     * another onScrollFinished.
     */
    private void finishScroll() {
        listener.onScrollFinished();
        postMessage(MSG_FINISH);
    }

    private void postMessage(int msg) {
        cancelMessages();
        handler.sendEmptyMessage(msg);
    }

    /**
     * 开始滚动
     */
    private void beginScroll() {
        if (!scrolling) {
            scrolling = true;

            listener.onScrollStarted();
        }
    }

    /**
     * 结束滚动
     */
    void endScroll() {
        if (scrolling) {
            listener.onScrollStopped();
            scrolling = false;
        }
    }

    /**
     * 触摸滚动
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                scroller.forceFinished(true);
                cancelMessages();
                break;
            case MotionEvent.ACTION_MOVE:
                // Truncated to whole pixels, and lastTouchY only advances when a pixel is
                // reported, so small moves add up: moves of 0.6 and 0.6 report 0, then 1.
                int diff = (int) (event.getY() - lastTouchY);
                if (diff != 0) {
                    beginScroll();
                    listener.onScrollBy(diff);
                    lastTouchY = event.getY();
                }
                break;

            default:
                break;
        }

        // GestureDetector returns true on ACTION_UP when onFling handled it, and that fling
        // finishes through the handler, so finishScroll runs here only for a release without a
        // fling.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            finishScroll();
        }

        return true;
    }

    // Public methods

    /**
     * 开始滑移
     */
    public void startScroll(int y, int time) {
        scroller.forceFinished(true);
        currentY = 0;
        // A time of 0 selects the 400 ms default; beginScroll runs before the posted step is
        // handled, so onScrollStarted precedes the first onScrollBy.
        scroller.startScroll(0, 0, 0, y, time != 0 ? time : DEFAULT_SCROLL_DURATION);
        postMessage(MSG_SCROLL);
        beginScroll();
    }

    /**
     * 设置插值器
     */
    public void setInterpolator(Interpolator interpolator) {
        scroller.forceFinished(true);
        scroller = new Scroller(context, interpolator);
    }

    /**
     * 停止滚动
     */
    public void stopScroll() {
        // Only stops the Scroller; a pending step then sees it finished and takes the normal
        // finish path.
        scroller.forceFinished(true);
    }
}
