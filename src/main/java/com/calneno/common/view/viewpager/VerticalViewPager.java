/*
 * Turns a horizontal ViewPager into a vertical one in two parts. Every touch it handles has its x
 * and y swapped and rescaled, so the pager's horizontal drag logic follows vertical finger
 * movement. A page transformer then moves each page from its horizontal slot to the matching
 * vertical one. A flag can stop all touch handling, and the page-change scroller can be replaced
 * by one with a fixed duration.
 */
package com.calneno.common.view.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose pages move up and down: vertical swipes turn the pages. Swiping can be turned
 * off, and the duration of page changes set.
 */
public class VerticalViewPager extends ViewPager {

    private boolean scrollable = true;

    public VerticalViewPager(@NonNull Context context) {
        this(context, null);
    }

    public VerticalViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /** Whether swipes turn pages; setCurrentItem works either way. */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /** The duration, in ms, of an animated page change. */
    public void setScrollerSpeed(int duration) {
        try {
            // Reaches ViewPager's private scroller and interpolator fields by reflection; if
            // either is missing, the exception is caught and nothing changes.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Interpolator interpolator = (Interpolator) interpolatorField.get(null);
            // Keeps ViewPager's interpolator, so only the duration differs from the default
            // animation.
            scrollerField.set(this, new FixedSpeedScroller(getContext(), interpolator, duration));
        } catch (ReflectiveOperationException ignored) {
            // Keeps ViewPager's own timing.
        }
    }

    private static final class FixedSpeedScroller extends Scroller {
        private final int duration;

        FixedSpeedScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            this.duration = duration;
        }

        /**
         * Both forms of startScroll use the fixed duration, whatever duration ViewPager asked for.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    /** Cancels the horizontal slide and slides the page vertically instead. */
    private static final class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(@NonNull View view, float position) {
            // Pages more than one page away are hidden. Position is -1 for the page above, 0 for
            // the current page and 1 for the page below.
            if (position < -1 || position > 1) {
                view.setAlpha(0);
            } else {
                view.setAlpha(1);
                // At position 0.5 the pager has placed the page half a width to the right. A
                // translationX of -0.5 width cancels that, and a translationY of 0.5 height puts
                // the page half a page down.
                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(position * view.getHeight());
            }
        }
    }

    /** Swaps the touch's x and y, scaled to the view, so the ViewPager reads vertical as horizontal. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Each axis is scaled by the ratio of the view's sides. For a 1000x2000 view, a touch at
        // (250, 1500) becomes (750, 500).
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves all touches to the children while swiping is off.
        if (!scrollable) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swapping again restores the original point, since (750, 500) maps back to (250, 1500).
        // Children that then receive this same event see its true coordinates.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollable) {
            return false;
        }
        return super.onTouchEvent(swapXY(ev));
    }
}
