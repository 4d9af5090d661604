/*
 * A ViewPager whose two touch entry points are wrapped, so an IllegalArgumentException thrown by
 * the superclass ends that call instead of propagating.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable photos. PhotoView's multi-touch zoom can hand ViewPager pointer indexes
 * it no longer tracks, which makes it throw IllegalArgumentException; such events are dropped.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {
            // Not intercepting leaves the gesture with the child; only this one event is skipped.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {
            // The event is reported as not consumed; the next event goes to the superclass again.
            return false;
        }
    }
}
