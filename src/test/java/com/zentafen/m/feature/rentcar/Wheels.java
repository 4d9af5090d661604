package com.zentafen.m.feature.rentcar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zentafen.m.view.customWheelView.views.WheelView;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.TimeZone;

/** A finger on the wheels, and the zone the rent-car tests run in. */
public final class Wheels {
    /** The app's market; its opening hours and days are local to it. */
    public static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");

    private Wheels() {
    }

    /**
     * Drags the wheel slowly by whole items (positive: to later items, the finger moving up) and
     * lifts the finger, so it settles without a fling; a second lets a wheel dragged past its
     * end spring back.
     */
    public static void turn(WheelView wheel, int items) {
        int itemHeight = ReflectionHelpers.callInstanceMethod(wheel, "getItemHeight");
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        float to = y - items * itemHeight;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, x, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the wheel's current item. */
    public static String current(WheelView wheel) {
        CharSequence text = ReflectionHelpers.callInstanceMethod(wheel.getViewAdapter(), "getItemText",
                ReflectionHelpers.ClassParameter.from(int.class, wheel.getCurrentItem()));
        return String.valueOf(text);
    }
}
