/*
 * Robolectric tests that build each custom view in a set-up Activity, size it with explicit
 * measure specs, then check its geometry, its pixels, the callbacks its touch handling fires, or
 * the suggestions its adapter publishes. Most tests go through layout(), which measures the view
 * and then places it at the origin, so child positions and sizes can be read. Touch tests feed
 * synthetic MotionEvents, and the drawing test renders frames into bitmaps. The email test polls
 * the main looper because its filter publishes results later.
 */
package com.zentafen.m.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The stand-alone views: how each lays out, draws, or answers touch. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new ViewsTest for each test method, so every test gets its own activity. The
     * pager and the email field are also set as its content so they sit in a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void flowLayoutWrapsChildrenIntoRowsAtAnySize() {
        // 120 px a child with margins: three fit in 400, the fourth starts a second row
        FlowLayout flow = flowOfFive();
        // An AT_MOST width still yields the full 400. Each child takes 60 px of height (40 plus 10
        // above and 10 below), so two rows give 120. The fourth child starts the second row at
        // left margin 10 and top 60 + 10 = 70.
        layout(flow, View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), unspecified());
        assertEquals(400, flow.getMeasuredWidth());
        assertEquals(120, flow.getMeasuredHeight());
        assertEquals(10, flow.getChildAt(3).getLeft());
        assertEquals(70, flow.getChildAt(3).getTop());

        // Exact specs win over content: the height becomes 300 instead of 120. The fifth child
        // keeps its 100 px width and sits second in row two, at left 120 + 10 = 130 and top 70.
        flow = flowOfFive();
        layout(flow, exactly(400), exactly(300));
        assertEquals(300, flow.getMeasuredHeight());
        assertEquals(100, flow.getChildAt(4).getWidth());
        assertEquals(130, flow.getChildAt(4).getLeft());
        assertEquals(70, flow.getChildAt(4).getTop());
    }

    /**
     * Five identical 100 by 40 children with a 10 px margin on every side, so each fills a 120 by
     * 60 cell.
     */
    private FlowLayout flowOfFive() {
        FlowLayout flow = new FlowLayout(activity);
        for (int i = 0; i < 5; i++) {
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(100, 40);
            lp.setMargins(10, 10, 10, 10);
            flow.addView(new View(activity), lp);
        }
        return flow;
    }

    @Test
    public void myPhotoViewIsAsTallAsItIsWide() {
        MyPhotoView photo = new MyPhotoView(activity);
        // The exact 120 px height spec is overridden, and the measured height follows the 300 px
        // width.
        photo.measure(exactly(300), exactly(120));
        assertEquals(300, photo.getMeasuredHeight());
    }

    @Test
    public void aLockedHackyViewPagerIgnoresSwipes() {
        HackyViewPager pager = new HackyViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }
        });
        // Attached to the window and laid out at 400 by 400 so the pager has its pages and a width
        // to scroll against.
        activity.setContentView(pager);
        layout(pager, exactly(400), exactly(400));
        // The 300 px leftward drag must leave a locked pager on page 0. After toggleLock the same
        // drag moves it to page 1.
        pager.setLocked(true);
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        pager.toggleLock();
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void audioTextViewReportsWhereTheFingerGoesUntilLocked() {
        AudioTextView talk = new AudioTextView(activity);
        layout(talk, exactly(200), exactly(100));
        List<String> calls = new ArrayList<>();
        talk.setTouchListener(new AudioTextView.TouchListener() {
            public void onTouchDown(View view) { calls.add("down"); }
            public void onTouchMoveIn(View view) { calls.add("in"); }
            public void onTouchMoveOut(View view) { calls.add("out"); }
            public void onTouchUpInside(View view) { calls.add("upIn"); }
            public void onTouchUpOutside(View view) { calls.add("upOut"); }
        });
        // Down at (50, 50) inside the 200 by 100 view gives down. Moving to y 300 leaves the
        // bounds, giving out. Coming back to (60, 50) gives in, and lifting there counts as
        // inside.
        touch(talk, MotionEvent.ACTION_DOWN, 50, 50);
        touch(talk, MotionEvent.ACTION_MOVE, 50, 300);
        touch(talk, MotionEvent.ACTION_MOVE, 60, 50);
        touch(talk, MotionEvent.ACTION_UP, 60, 50);
        touch(talk, MotionEvent.ACTION_DOWN, 50, 50);
        // A cancel is expected to come out as upOut; x 250 is also past the right edge.
        touch(talk, MotionEvent.ACTION_CANCEL, 250, 50);
        assertEquals(List.of("down", "out", "in", "upIn", "down", "upOut"), calls);

        // Locked until the finger lifts: that gesture goes unreported, the next one is heard.
        calls.clear();
        // While locked, the move and the up add nothing, and the down after the lift is heard.
        // After unlocking, the next up and down add nothing either, so the list still holds one
        // entry.
        talk.lockTouch(true);
        touch(talk, MotionEvent.ACTION_MOVE, 50, 300);
        touch(talk, MotionEvent.ACTION_UP, 50, 50);
        touch(talk, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals(List.of("down"), calls);
        talk.lockTouch(false);
        touch(talk, MotionEvent.ACTION_UP, 50, 50);
        touch(talk, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals(List.of("down"), calls);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dynamicWaveViewPaintsThreeWhiteWavesThatMoveEachFrame() {
        // The test runs in native graphics mode, so draw() rasterises real pixels that getPixel
        // can read back.
        DynamicWaveView wave = new DynamicWaveView(activity, null);
        layout(wave, exactly(360), exactly(200));
        Bitmap first = frame(wave);
        // one sine period across the width, 15 px high around a line 40 px above the bottom
        assertTrue(Color.alpha(first.getPixel(90, 150)) > 0xE0);
        // OR-ing in opaque black forces alpha to 0xFF, so only the RGB part is compared with
        // white.
        assertEquals(Color.WHITE, first.getPixel(90, 150) | Color.BLACK);
        assertEquals(0, Color.alpha(first.getPixel(270, 150)));
        // At x 0 the sine sits on its centre line, so the pixel just above the line is still clear
        // in the first frame.
        assertEquals(0, Color.alpha(first.getPixel(0, 158)));
        // A second draw must show the waves shifted, covering that same pixel by more than half.
        Bitmap second = frame(wave);
        assertTrue(Color.alpha(second.getPixel(0, 158)) > 0x80);
    }

    @Test
    public void emailFieldOffersTheDomainsMatchingWhatFollowsTheAt() throws Exception {
        EmailAutoCompleteTextView email = new EmailAutoCompleteTextView(activity);
        activity.setContentView(email);
        // Only the text after the at sign filters the domains, and exactly one domain starts with
        // it.
        email.setText("tom@ho");
        ListAdapter suggestions = email.getAdapter();
        awaitCount(suggestions, 1);
        // Each row is inflated from a layout whose R.id.tv text view carries the full address.
        assertEquals("tom@hotmail.com", ((TextView) suggestions.getView(0, null, null).findViewById(com.zentafen.m.R.id.tv)).getText().toString());
        // Replacing the text with the item itself puts the completed address into the field.
        email.replaceText((CharSequence) suggestions.getItem(0));
        assertEquals("tom@hotmail.com", email.getText().toString());

        // a bare name lists every domain
        email.performFiltering("tom", 0);
        // Here performFiltering is called directly, with no typing and no threshold involved.
        awaitCount(suggestions, 4);
    }

    private static void awaitCount(ListAdapter adapter, int count) throws InterruptedException {
        // The count is polled: idle the main looper, sleep 10 ms, for up to 200 rounds (about two
        // seconds). The single assertion after the loop then reports the real count on a timeout.
        for (int i = 0; i < 200 && adapter.getCount() != count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, adapter.getCount());
    }

    private static Bitmap frame(View view) {
        // Each call makes a fresh bitmap of the view's laid-out size, so the view must be laid out
        // first. Otherwise the size is zero and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // One gesture with a single down time: x runs 350 to 50 along y 200 in 10 ms steps. The
        // first event is DOWN, the last UP and the rest MOVE, so it is a fast 300 px leftward
        // drag.
        int[] xs = {350, 330, 250, 150, 50};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xs[i], 200, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time and event time are both 0, so only the action and the position differ between
        // calls.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void layout(View view, int widthSpec, int heightSpec) {
        // Measure comes first because layout uses the measured size. getLeft, getTop and getWidth
        // only hold values after layout.
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int unspecified() {
        // The size 0 is ignored in UNSPECIFIED mode.
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
