/*
 * Gives the rent-car tests a finger on the custom WheelView, along with the zone those tests run
 * in. turn sends a slow drag by whole items and then runs the main looper until the wheel settles.
 * current and count read the wheel's adapter. They reach getItemHeight, getItemText and the
 * viewAdapter field by name through reflection, so renaming any of them breaks these helpers only
 * at run time.
 */
package com.zentafen.m.feature.rentcar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zentafen.m.view.customWheelView.adaters.AbstractWheelAdapter;
import com.zentafen.m.view.customWheelView.views.WheelView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

/** A finger on the wheels, and the zone the rent-car tests run in. */
public final class Wheels {
    /** The app's market; its opening hours and days are local to it. */
    public static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");

    /**
     * Only static helpers are offered, so the constructor is private.
     */
    private Wheels() {
    }

    /**
     * Drags the wheel slowly by whole items (positive: to later items, the finger moving up) and
     * lifts the finger, so it settles without a fling. The clock runs on while the wheel moves,
     * so one dragged past its end springs back.
     */
    public static void turn(WheelView wheel, int items) {
        int itemHeight = ReflectionHelpers.callInstanceMethod(wheel, "getItemHeight");
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        // The finger moves up by items times the item height for positive items. For example, with
        // 2 items, a 40 px item height and a 200 px wheel, it moves from y 100 to y 20.
        float to = y - items * itemHeight;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move comes 5 s after the press and the lift 5 s after that. The resulting low
        // velocity lets the wheel settle instead of flinging.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, x, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, x, to, 0));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each step runs one task and advances Robolectric's clock by 16 ms, so timed scroll and
        // spring-back messages come due. At most 200 steps, about 3.2 s of clock time, are run
        // before the final idle.
        for (int i = 0; i < 200 && !looper.isIdle(); i++) {
            looper.runOneTask();
            SystemClock.sleep(16);
        }
        looper.idle();
    }

    /** The text of the wheel's current item. */
    public static String current(WheelView wheel) {
        // getItemText takes an int, so the parameter type is given explicitly for the reflective
        // call.
        CharSequence text = ReflectionHelpers.callInstanceMethod(adapter(wheel), "getItemText",
                ReflectionHelpers.ClassParameter.from(int.class, wheel.getCurrentItem()));
        return String.valueOf(text);
    }

    /** The number of items the wheel offers. */
    public static int count(WheelView wheel) {
        return adapter(wheel).getItemsCount();
    }

    private static AbstractWheelAdapter adapter(WheelView wheel) {
        return ReflectionHelpers.getField(wheel, "viewAdapter");
    }
}
