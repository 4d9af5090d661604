/*
 * Drives a WheelView of ten text items with raw touch events sent straight to its onTouchEvent,
 * then steps Robolectric's clock and the main looper until scrolling ends. The changing and
 * scrolling callbacks write into the shared events list. The assertions read that list, and
 * settle() watches it to know when to stop. The list is cleared between the drag and the flick so
 * each phase is checked on its own.
 */
package com.zentafen.m.view.customWheelView.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zentafen.m.view.customWheelView.adaters.AbstractWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** WheelScroller as WheelView drives it: drags move by items and settle, flings run on and stop at the end. */
@RunWith(RobolectricTestRunner.class)
public class WheelScrollerTest {
    /**
     * Filled by the wheel's callbacks and read by settle() as its stop signal.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void aDragSettlesOnTheNearestItemAndAFlingStopsAtTheLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView wheel = new WheelView(activity);
        wheel.setViewAdapter(new AbstractWheelAdapter(activity, AbstractWheelAdapter.TEXT_VIEW_ITEM_RESOURCE, 0, 0, 18, 14) {
            public int getItemsCount() { return 10; }
            protected CharSequence getItemText(int index) { return "item " + index; }
        });
        wheel.addChangingListener((w, oldValue, newValue) -> events.add(oldValue + ">" + newValue));
        wheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView w) { events.add("start"); }
            public void onScrollingFinished(WheelView w) { events.add("end"); }
        });
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, wheel.getMeasuredWidth(), wheel.getMeasuredHeight());
        // Assumes five rows fill the measured height, so this is one item's height in pixels.
        int item = wheel.getMeasuredHeight() / 5;

        // 1.6 items up, held still, then lifted: two items on, and the wheel comes to rest.
        int y = wheel.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        touch(wheel, t, t, MotionEvent.ACTION_DOWN, y);
        // Moves every 100 ms at the same spot leave no speed at the lift, so only rounding decides
        // the result. 1.6 becomes 2, logged as a single change 0>2 between start and end.
        touch(wheel, t, t + 20, MotionEvent.ACTION_MOVE, y - item * 8 / 5);
        for (int ms = 100; ms <= 500; ms += 100) {
            touch(wheel, t, t + ms, ms < 500 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, y - item * 8 / 5);
        }
        settle();
        assertEquals(2, wheel.getCurrentItem());
        assertEquals(List.of("start", "0>2", "end"), events);

        // a quick flick runs past the end and stops on the last item
        events.clear();
        t = SystemClock.uptimeMillis();
        touch(wheel, t, t, MotionEvent.ACTION_DOWN, y);
        // One item in 10 ms and two by 20 ms is fast enough to fling well past item 9.
        touch(wheel, t, t + 10, MotionEvent.ACTION_MOVE, y - item);
        touch(wheel, t, t + 20, MotionEvent.ACTION_UP, y - 2 * item);
        settle();
        assertEquals(9, wheel.getCurrentItem());
        // Only the first and the last two events are checked, because the changes in between
        // depend on how the fling steps.
        assertEquals(List.of("start", "8>9", "end"), List.of(events.get(0), events.get(events.size() - 2), events.get(events.size() - 1)));
    }

    private static void touch(View view, long down, long time, int action, int y) {
        // x 150 is the middle of the 300 px width. onTouchEvent is called directly, skipping
        // dispatch.
        MotionEvent e = MotionEvent.obtain(down, time, action, 150, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    /** The scroller reposts its message at once until its animation ends, so the clock moves a frame per message. */
    private void settle() {
        // Up to 2000 rounds of 10 ms, which is twenty simulated seconds, stopping as soon as end
        // is logged. A timeout shows up in the assertions that follow.
        for (int i = 0; i < 2000 && !events.contains("end"); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }
}
