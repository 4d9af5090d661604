/*
 * Draws a scrollable column of adapter items centred on currentItem. The item views live in a
 * private vertical LinearLayout, itemsLayout, which this View sizes in onMeasure and onLayout but
 * never adds as a child. onDraw first rebuilds it for the visible range (rebuildItems, which
 * recycles views into two caches) and then draws it shifted by scrollingOffset. Touches go to a
 * WheelScroller, whose callbacks feed pixel deltas into doScroll. doScroll moves currentItem once
 * the offset passes half an item and keeps the remainder in scrollingOffset.
 */
package com.zentafen.m.view.customWheelView.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentafen.m.view.customWheelView.adaters.AbstractWheelAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * A vertical wheel of items from an {@link AbstractWheelAdapter}, scrolled by drag and fling and
 * settling on the item in its middle. Only scrolling tells the changing listeners; setting the
 * current item in code does not.
 */
public class WheelView extends View {

    /** Fading from the wheel's edges towards its middle. */
    private static final int[] SHADOWS_COLORS = new int[]{0xEFFFFFFF, 0xCFFFFFFF, 0x3FFFFFFF};

    /** Left and right padding of the items, px. */
    private static final int PADDING = 10;

    private static final int DEF_VISIBLE_ITEMS = 5;

    /**
     * Index of the item drawn in the middle; it changes through setCurrentItem or, while
     * scrolling, through changeCurrentItem.
     */
    private int currentItem = 0;
    private int visibleItems = DEF_VISIBLE_ITEMS;
    /**
     * Cached once a child reports a non-zero height; 0 means the height is not known yet.
     */
    private int itemHeight = 0;

    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;
    /** Height of each shadow in item heights. */
    private float shadowsHeightMult = 1.5f;

    private final WheelScroller scroller;
    private boolean isScrollingPerformed;
    /**
     * Pixel shift of the items from their resting place; a positive value moves them down, towards
     * lower indexes. doScroll brings it within half an item of 0 unless the first or last item is
     * current, and a stopped scroll resets it to 0.
     */
    private int scrollingOffset;

    private LinearLayout itemsLayout;
    /**
     * Adapter index of itemsLayout's first child; the children follow in index order.
     */
    private int firstItem;

    private AbstractWheelAdapter viewAdapter;

    /** Item views taken off the wheel, for reuse. */
    private final List<View> recycledItems = new LinkedList<>();
    private final List<View> recycledEmptyItems = new LinkedList<>();

    private final List<OnWheelChangedListener> changingListeners = new LinkedList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<>();

    /**
     * onChanged rebuilds the views and keeps the caches; onInvalidated also drops the caches and
     * the offset.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel(false);
        }

        @Override
        public void onInvalidated() {
            invalidateWheel(true);
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // scrollingListener is already set here, because field initialisers run before the
        // constructor body wherever they appear in the class.
        scroller = new WheelScroller(getContext(), scrollingListener);
    }

    private final WheelScroller.ScrollListener scrollingListener = new WheelScroller.ScrollListener() {
        @Override
        public void onScrollStarted() {
            // Marks a scroll as started, so onScrollStopped reports the end only for a scroll that
            // began.
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(WheelView.this);
            }
        }

        @Override
        public void onScrollBy(int distance) {
            doScroll(distance);
            int dimension = getHeight();
            // Offsets beyond one view height end the scroll, e.g. with height 200 an offset of 230
            // becomes 200 and the scroller stops.
            if (scrollingOffset > dimension) {
                scrollingOffset = dimension;
                scroller.stopScroll();
            } else if (scrollingOffset < -dimension) {
                scrollingOffset = -dimension;
                scroller.stopScroll();
            }
        }

        @Override
        public void onScrollFinished() {
            // Settles on the nearest item.
            if (Math.abs(scrollingOffset) > WheelScroller.MIN_DELTA_FOR_SCROLLING) {
                // Starts an immediate scroll over the leftover offset. Offsets within
                // MIN_DELTA_FOR_SCROLLING are left for onScrollStopped to zero.
                scroller.startScroll(scrollingOffset, 0);
            }
        }

        @Override
        public void onScrollStopped() {
            if (isScrollingPerformed) {
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(WheelView.this);
                }
                isScrollingPerformed = false;
            }
            // Any leftover offset is dropped, so the current item is redrawn exactly centred.
            scrollingOffset = 0;
            invalidate();
        }
    };

    /** Number of items shown; odd numbers keep the current item in the middle. */
    public void setVisibleItems(int count) {
        visibleItems = count;
    }

    /** Height of the top and bottom shadows in item heights (default 1.5). */
    public void setShadowsHeightMult(float mult) {
        shadowsHeightMult = mult;
        invalidate();
    }

    public void setViewAdapter(AbstractWheelAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (this.viewAdapter != null) {
            this.viewAdapter.registerDataSetObserver(dataObserver);
        }
        // Cached views came from the old adapter, so they are dropped instead of reused.
        invalidateWheel(true);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Shows the item in the middle without telling the listeners; an index out of range is ignored. */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
            return;
        }
        if (index != currentItem) {
            // Jumping drops any scroll offset, so the new item is centred.
            scrollingOffset = 0;
            currentItem = index;
            invalidate();
        }
    }

    /** Moves to the item while scrolling and tells the changing listeners. */
    private void changeCurrentItem(int index) {
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, index);
        }
        invalidate();
    }

    /** Scrolls by the number of items, animated. */
    public void scroll(int itemsToScroll, int time) {
        // Subtracts the current offset from the item distance, e.g. 2 items of 40 px with an
        // offset of 10 gives a distance of 70.
        int distance = itemsToScroll * getItemHeight() - scrollingOffset;
        scroller.startScroll(distance, time);
    }

    /** Rebuilds the items; clearCaches drops the cached views as well. */
    public void invalidateWheel(boolean clearCaches) {
        // Dropping the caches also clears the layout and the offset, so onDraw rebuilds everything
        // from the current item.
        if (clearCaches) {
            recycledItems.clear();
            recycledEmptyItems.clear();
            if (itemsLayout != null) {
                itemsLayout.removeAllViews();
            }
            scrollingOffset = 0;
        } else if (itemsLayout != null) {
            // Without clearing, every child is recycled (no index lies in a range starting at
            // Integer.MAX_VALUE), and onDraw refills the same views from the adapter.
            recycleItems(firstItem, Integer.MAX_VALUE, 0);
        }
        invalidate();
    }

    private void initResourcesIfNecessary() {
        if (topShadow == null) {
            topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOWS_COLORS);
        }
        if (bottomShadow == null) {
            bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOWS_COLORS);
        }
    }

    private int getDesiredHeight(LinearLayout layout) {
        if (layout != null && layout.getChildAt(0) != null) {
            // The first child's measured height becomes the item height, e.g. 40 px with 5 visible
            // items asks for 200 px.
            itemHeight = layout.getChildAt(0).getMeasuredHeight();
        }
        return Math.max(itemHeight * visibleItems, getSuggestedMinimumHeight());
    }

    private int getItemHeight() {
        // Falls back to the laid-out child height, then to an even share of the view, and never
        // returns 0, which doScroll and getItemsRange divide by.
        if (itemHeight != 0) {
            return itemHeight;
        }
        if (itemsLayout != null && itemsLayout.getChildAt(0) != null) {
            itemHeight = itemsLayout.getChildAt(0).getHeight();
            if (itemHeight != 0) {
                return itemHeight;
            }
        }
        return Math.max(1, getHeight() / Math.max(1, visibleItems));
    }

    private int calculateLayoutWidth(int widthSize, int mode) {
        initResourcesIfNecessary();
        itemsLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The first pass measures the items at their natural width, without constraints.
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = itemsLayout.getMeasuredWidth();
        // EXACTLY takes the given width. Otherwise the width is the natural width plus both
        // paddings, at least the minimum and capped by AT_MOST, e.g. natural 100 under AT_MOST 110
        // gives 110.
        if (mode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width += 2 * PADDING;
            width = Math.max(width, getSuggestedMinimumWidth());
            if (mode == MeasureSpec.AT_MOST && widthSize < width) {
                width = widthSize;
            }
        }
        // The second pass fixes the items to the view width less both paddings (90 in that
        // example), so every row has the same width.
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - 2 * PADDING), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Builds itemsLayout around currentItem first, because calculateLayoutWidth and
        // getDesiredHeight measure its children.
        buildViewForMeasuring();

        int width = calculateLayoutWidth(widthSize, widthMode);
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = getDesiredHeight(itemsLayout);
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems(r - l, b - t);
    }

    private void layoutItems(int width, int height) {
        // The layout spans the height and the width less both paddings; drawItems adds the left
        // padding by translating the canvas.
        itemsLayout.layout(0, 0, Math.max(0, width - 2 * PADDING), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewAdapter != null && viewAdapter.getItemsCount() > 0) {
            updateView();
            drawItems(canvas);
        }
        drawShadows(canvas);
    }

    private void drawShadows(Canvas canvas) {
        initResourcesIfNecessary();
        int height = (int) (shadowsHeightMult * getItemHeight());
        topShadow.setBounds(0, 0, getWidth(), height);
        topShadow.draw(canvas);
        bottomShadow.setBounds(0, getHeight() - height, getWidth(), getHeight());
        bottomShadow.draw(canvas);
    }

    private void drawItems(Canvas canvas) {
        canvas.save();
        // top is the layout offset that centres currentItem, e.g. current 5, firstItem 3, item
        // height 40 and view height 200 give 80 - 80 = 0, which puts item 5 at 80 to 120.
        // scrollingOffset then shifts everything.
        int top = (currentItem - firstItem) * getItemHeight() + (getItemHeight() - getHeight()) / 2;
        canvas.translate(PADDING, -top + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            // Events are consumed but ignored while the view is disabled or has no adapter.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            // During a drag the parent is asked not to intercept, so a scrolling container does
            // not take over the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return scroller.onTouchEvent(event);
    }

    private void doScroll(int delta) {
        if (viewAdapter == null) {
            return;
        }
        scrollingOffset += delta;

        int itemHeight = getItemHeight();
        // Counts whole items scrolled, e.g. item height 40, current item 5 of 10 and offset 70
        // give count 1 and pos 4.
        int count = scrollingOffset / itemHeight;
        int pos = currentItem - count;
        int itemCount = viewAdapter.getItemsCount();

        int fixPos = scrollingOffset % itemHeight;
        // The remainder (30 here) counts only beyond half an item; the next item is then nearer
        // the middle, so pos becomes 3 and count 2.
        if (Math.abs(fixPos) <= itemHeight / 2) {
            fixPos = 0;
        }
        // At either end pos is clamped and count becomes the distance to that end, so the excess
        // stays in scrollingOffset.
        if (pos < 0) {
            count = currentItem;
            pos = 0;
        } else if (pos >= itemCount) {
            count = currentItem - itemCount + 1;
            pos = itemCount - 1;
        } else if (pos > 0 && fixPos > 0) {
            pos--;
            count++;
        } else if (pos < itemCount - 1 && fixPos < 0) {
            pos++;
            count--;
        }

        // Read before changeCurrentItem, so a listener calling setCurrentItem, which zeroes
        // scrollingOffset, cannot change the remainder below.
        int offset = scrollingOffset;
        if (pos != currentItem && pos >= 0) {
            changeCurrentItem(pos);
        } else {
            invalidate();
        }

        // Removes the items passed, e.g. 70 - 2 * 40 = -10, leaving item 3 10 px above the middle.
        scrollingOffset = offset - count * itemHeight;
        if (scrollingOffset > getHeight() && getHeight() > 0) {
            scrollingOffset = scrollingOffset % getHeight() + getHeight();
        }
    }

    /** Index of the first item to show and how many, covering the height and the offset. */
    private int[] getItemsRange() {
        if (getItemHeight() == 0) {
            return null;
        }
        // Starts with the current item and adds one on each side until the items cover the height,
        // e.g. height 200 and item height 40 give first = current - 2 and count 5.
        int first = currentItem;
        int count = 1;
        while (count * getItemHeight() < getHeight()) {
            first--;
            count += 2;
        }
        if (scrollingOffset != 0) {
            // A non-zero offset exposes one more item (at the top when positive), plus one more
            // per whole item of offset.
            if (scrollingOffset > 0) {
                first--;
            }
            count++;
            int emptyItems = scrollingOffset / getItemHeight();
            first -= emptyItems;
            count += Math.abs(emptyItems);
        }
        return new int[]{first, count};
    }

    private boolean rebuildItems() {
        boolean updated;
        int[] range = getItemsRange();
        if (range == null) {
            return false;
        }
        int rangeFirst = range[0];
        int rangeCount = range[1];
        if (itemsLayout != null) {
            // Recycles the children outside the new range; firstItem moves past any removed from
            // the front.
            int first = recycleItems(firstItem, rangeFirst, rangeCount);
            updated = firstItem != first;
            firstItem = first;
        } else {
            createItemsLayout();
            updated = true;
        }
        if (!updated) {
            // Even if the front did not move, a different start or child count means the layout
            // must be redone.
            updated = firstItem != rangeFirst || itemsLayout.getChildCount() != rangeCount;
        }

        int rangeLast = rangeFirst + rangeCount - 1;
        // When the old first item lies inside the new range, missing items are prepended down to
        // rangeFirst; a slot that yields no view stops this.
        if (firstItem > rangeFirst && firstItem <= rangeLast) {
            for (int i = firstItem - 1; i >= rangeFirst; i--) {
                if (!addViewItem(i, true)) {
                    break;
                }
                firstItem = i;
            }
        } else {
            firstItem = rangeFirst;
        }

        int first = firstItem;
        for (int i = itemsLayout.getChildCount(); i < rangeCount; i++) {
            // Appends until the layout holds rangeCount children. While it is still empty, each
            // slot that yields no view (such as one before index 0 without an empty item) moves
            // first on, so firstItem stays the index of the first child.
            if (!addViewItem(firstItem + i, false) && itemsLayout.getChildCount() == 0) {
                first++;
            }
        }
        firstItem = first;
        return updated;
    }

    private void updateView() {
        if (rebuildItems()) {
            // The rows changed, so the width and layout are redone at the current view size.
            calculateLayoutWidth(getWidth(), MeasureSpec.EXACTLY);
            layoutItems(getWidth(), getHeight());
        }
    }

    private void createItemsLayout() {
        if (itemsLayout == null) {
            itemsLayout = new LinearLayout(getContext());
            itemsLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    private void buildViewForMeasuring() {
        if (itemsLayout != null) {
            // Recycles every child, then adds visibleItems / 2 items on each side of currentItem,
            // prepending from the last so they end up in order. E.g. 5 visible items with current
            // 0 tries indexes 2 down to -2, and firstItem ends at the lowest index that gave a
            // view.
            recycleItems(firstItem, Integer.MAX_VALUE, 0);
        } else {
            createItemsLayout();
        }
        int addItems = visibleItems / 2;
        for (int i = currentItem + addItems; i >= currentItem - addItems; i--) {
            if (addViewItem(i, true)) {
                firstItem = i;
            }
        }
    }

    /**
     * Takes the items outside [rangeFirst, rangeFirst + rangeCount) off the layout into the caches.
     * Returns the index of the first item left.
     */
    private int recycleItems(int firstItem, int rangeFirst, int rangeCount) {
        int index = firstItem;
        int first = firstItem;
        for (int i = 0; i < itemsLayout.getChildCount(); ) {
            // index tracks the adapter index of child i, and i advances only past kept children;
            // the sum is taken as long so that a large rangeFirst cannot overflow it.
            if (index < rangeFirst || index >= (long) rangeFirst + rangeCount) {
                View view = itemsLayout.getChildAt(i);
                // Real items and empty slots go to separate caches, so each kind is reused only
                // for its own kind.
                if (isValidItemIndex(index)) {
                    recycledItems.add(view);
                } else {
                    recycledEmptyItems.add(view);
                }
                itemsLayout.removeViewAt(i);
                // Only removals from the front move the first index.
                if (i == 0) {
                    first++;
                }
            } else {
                i++;
            }
            index++;
        }
        return first;
    }

    private boolean addViewItem(int index, boolean first) {
        View view = getItemView(index);
        if (view != null) {
            if (first) {
                itemsLayout.addView(view, 0);
            } else {
                itemsLayout.addView(view);
            }
            return true;
        }
        return false;
    }

    private boolean isValidItemIndex(int index) {
        return viewAdapter != null && index >= 0 && index < viewAdapter.getItemsCount();
    }

    private View getItemView(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return null;
        }
        if (!isValidItemIndex(index)) {
            // Indexes outside the adapter become empty slots, which give no view unless the
            // adapter provides one.
            return viewAdapter.getEmptyItem(takeCached(recycledEmptyItems), itemsLayout);
        }
        return viewAdapter.getItemView(index, takeCached(recycledItems), itemsLayout);
    }

    private static View takeCached(List<View> cache) {
        // Takes the oldest cached view, or returns null so that the adapter inflates a new one.
        return cache.isEmpty() ? null : cache.remove(0);
    }
}
