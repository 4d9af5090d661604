/*
 * Drives a ViewPager as a carousel over a caller-supplied list, with optional dot indicators and
 * timed auto-advance. When the list has two or more items, loop mode adds a padding page at each
 * end. getItemCount then reports size + 2, toRealPosition maps pager positions back to list
 * indices, and an idle-scroll listener jumps without animation from a padding page to its matching
 * real page. The adapter is expected to build pages from getData and getItemCount. setAdapter
 * reads the indicator, auto-scroll and start settings, so those should be set before it; setData
 * later rebuilds dots and timer setup and returns to the start position.
 */
package com.zentafen.m.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zentafen.m.R;
import com.calneno.common.tool.AutoScrollTimer;
import com.calneno.common.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用 轮播图
 *
 * @param <T> 数据类型
 */
public class BannerPager<T> {

    private final Context context;
    private final ViewPager viewPager;

    /**
     * 轮播开始位置  -1:代表未设置,使用默认
     */
    private int selectedIndex = -1;
    /**
     * Source list; null or a single element turns off both looping and auto-scroll.
     */
    private List<T> items;
    /**
     * 轮播指示器(点）所在容器
     */
    private LinearLayout indicatorLayout;
    /**
     * 指示器图标资源
     */
    @DrawableRes
    private int indicatorDrawableRes = R.drawable.selector_banner_indicator2;

    /**
     * 自动轮播 计时器 ,可以是独立的,也可以是外部传入的
     */
    private AutoScrollTimer autoScrollTimer;
    /**
     * 自动轮播 任务
     */
    private AutoScrollTimer.Task autoScrollTask;
    /**
     * 自动轮播 时间间隔
     */
    private long autoScrollInterval;

    public BannerPager(@NonNull Context context, @NonNull ViewPager viewPager) {
        this.context = context;
        this.viewPager = viewPager;
        // Keeps every page attached until setAdapter lowers the limit to the adapter's page count
        // minus one.
        this.viewPager.setOffscreenPageLimit(Integer.MAX_VALUE);
    }


    /**
     * Acts only when canAutoScroll holds. It creates a default timer, and a task that calls
     * scrollToNext, when the caller supplied none. It then installs the touch handling on the
     * pager.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initAutoScroll() {
        if (canAutoScroll()) {
            //检查是否有设置自定义滚动器,没有则使用默认滚动器
            if (autoScrollTimer == null) {
                autoScrollTimer = new AutoScrollTimer();
            }
            if (autoScrollTask == null) {
                autoScrollTask = new AutoScrollTimer.Task() {
                    @Override
                    public void run() {
                        scrollToNext();
                    }
                };
            }

            // Touch down or move calls setPaused(false), which stops a running timer; any other
            // action, such as up or cancel, calls setPaused(true), which starts it again.
            // Returning false leaves the event to the pager, so swiping still works.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                        setPaused(false);
                    } else {
                        setPaused(true);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Rebuilds one dot per item in the indicator container, or hides the container when there are
     * fewer than two items; with no container set it does nothing.
     */
    private void updateIndicators() {
        if (indicatorLayout == null) {
            return;
        }
        if (items != null && items.size() > 1) {
            indicatorLayout.removeAllViews();
            indicatorLayout.setVisibility(View.VISIBLE);
            //获取容器的高度，如果容器的高度被设置了，就把容器的高度作为指示器的宽度和高度
            int size = indicatorLayout.getLayoutParams().height;
            // A container with a fixed pixel height gives dots of that size; wrap_content and
            // match_parent are negative layout constants, so 7.5dp is used instead.
            if (size <= 0) size = DensityUtils.dp2px(7.5f);

            for (int i = 0; i < items.size(); i++) {
                ImageView imageView = new ImageView(context);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                // The gap between dots equals the dot size, so only dots after the first get a
                // left margin.
                if (i > 0) {
                    //设置偏移宽度为容器的高度
                    params.leftMargin = size;
                }
                imageView.setLayoutParams(params);
                imageView.setImageResource(indicatorDrawableRes);
                indicatorLayout.addView(imageView);
            }
            // The first dot starts selected; onPageSelected moves the selection once the pager
            // settles on a page.
            indicatorLayout.getChildAt(0).setSelected(true);
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the timer if it is running, then drops it. Later setPaused calls return false until
     * setAutoScroll or initAutoScroll supplies a timer again.
     */
    public void release() {
        //移除任务
        setPaused(false);
        autoScrollTimer = null;
    }

    /**
     * 页面数量（循环时首尾各多一页）
     *
     * @return itemCount
     */
    public int getItemCount() {
        // Example: 3 items with looping give 5 pages (padding, 0, 1, 2, padding); 1 item gives 1
        // page; a null list gives 0.
        return this.items == null ? 0 : isLoopEnabled() ? items.size() + 2 : items.size();
    }

    /**
     * viewPager adapter 所需数据
     *
     * @return List
     */
    public List<T> getData() {
        return items;
    }


    /**
     * adapter position to real index
     *
     * @param position adapter position
     * @return real index
     */
    public int toRealPosition(int position) {
        // Example with 3 items (5 pages): position 0 maps to 2, position 4 maps to 0, and
        // positions 1 to 3 map to 0 to 2. Without looping the position is returned unchanged.
        if (isLoopEnabled()) {
            if (position == 0) {
                position = items.size() - 1;
            } else if (position == getItemCount() - 1) {
                position = 0;
            } else {
                position -= 1;
            }
        }
        return position;
    }

    public int getStartPosition() {
        // A value from setSelectedIndex is a raw pager position and is returned as is; otherwise
        // loop mode starts on page 1, the first real item.
        if (selectedIndex > -1) {
            return selectedIndex;
        }
        return isLoopEnabled() ? 1 : 0;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * ViewPager 内置适配器，外面传数据过来。
     *
     * @param adapter adapter
     */
    public void setAdapter(@NonNull PagerAdapter adapter) {
        // Dots are built before the adapter is attached, so onPageSelected finds them when
        // setCurrentItem runs at the end of this method.
        updateIndicators();
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        viewPager.setAdapter(adapter); // 填充满ViewPager的页面适配器
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Last selected pager position, read when scrolling goes idle to tell whether the
            // pager rests on a padding page.
            int currentPosition;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                if (indicatorLayout == null) {
                    return;
                }
                // Exactly one dot ends up selected: the one whose index equals the real index of
                // the selected page.
                int realIndex = toRealPosition(position);
                int n = indicatorLayout.getChildCount();
                while (--n >= 0) {
                    indicatorLayout.getChildAt(n).setSelected(n == realIndex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 循环模式下停在首尾的补位页时，无动画跳到对应的真实页
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (isLoopEnabled()) {
                        PagerAdapter adapter = viewPager.getAdapter();
                        int count = adapter.getCount();
                        if (count > 1) {
                            int realCount = count - 2;
                            // Example with 3 items (count 5): resting on page 0 jumps to page 3,
                            // the last real item; resting on page 4 jumps to page 1, the first.
                            // Passing false skips the animation, so the jump is not seen.
                            if (currentPosition == 0) {
                                viewPager.setCurrentItem(realCount, false);
                            } else if (currentPosition == count - 1) {
                                viewPager.setCurrentItem(1, false);
                            }
                        }
                    }
                }
            }
        });
        // Timer setup runs after the adapter is attached, then the pager is placed on the start
        // page without animation.
        initAutoScroll();
        viewPager.setCurrentItem(getStartPosition(), false);
    }

    public boolean canAutoScroll() {
        // Needs two or more items and a positive interval from setAutoScroll.
        return this.items != null && items.size() > 1 && autoScrollInterval > 0;
    }

    public boolean isLoopEnabled() {
        // Looping depends only on item count, not on whether auto-scroll is configured.
        return this.items != null && items.size() > 1;
    }

    /**
     * 自动轮播到下一个
     */
    public void scrollToNext() {
        // Advances one page with animation and wraps from the last pager page to page 0. In loop
        // mode both ends are padding pages, so the idle handler then moves on to the matching real
        // page. With fewer than two pages nothing happens.
        PagerAdapter adapter = viewPager.getAdapter();
        final int count = adapter.getCount();
        if (count > 1) {
            int next;
            int c = viewPager.getCurrentItem();
            if (c == count - 1) {
                next = 0;
            } else {
                next = c + 1;
            }
            viewPager.setCurrentItem(next, true);
        }
    }

    public void setData(List<T> dataList) {
        // Before setAdapter only the list is stored. Once an adapter is attached, it also rebuilds
        // the dots and timer setup, refreshes the adapter, and returns to the start position.
        this.items = dataList;
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            updateIndicators();
            initAutoScroll();
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(getStartPosition(), false);
        }
    }

    /**
     * 设置轮播开始位置（ViewPager 里的 position）
     *
     * @param startPosition 开始位置
     */
    public void setSelectedIndex(int startPosition) {
        // The value is used directly as a pager position, so in loop mode real item i is position
        // i + 1.
        this.selectedIndex = startPosition;
    }


    /**
     * 设置轮播图的指示器
     *
     * @param indicatorId indicatorLayout
     */
    public void setIndicatorLayout(LinearLayout indicatorId) {
        setIndicator(indicatorId, R.drawable.selector_banner_indicator2);
    }


    /**
     * 设置指定的 指示器布局
     *
     * @param indicatorId             指示器容器
     * @param indicatorDrawableResRes 轮播指示器图标资源 R.drawable.selector_banner_indicator
     */
    public void setIndicator(LinearLayout indicatorId, @DrawableRes int indicatorDrawableResRes) {
        // Takes effect the next time dots are built, by setAdapter or setData.
        this.indicatorLayout = indicatorId;
        this.indicatorDrawableRes = indicatorDrawableResRes;
    }

    /**
     *
     * 设置自动滚动
     *
     * @param interval 时间间隔（毫秒）
     */
    public void setAutoScroll(AutoScrollTimer timer, AutoScrollTimer.Task task, long interval) {
        // A null timer or task is replaced by a default in initAutoScroll, and an interval of 0 or
        // less turns auto-scroll off. The values apply at the next setAdapter or setData.
        this.autoScrollTimer = timer;
        this.autoScrollTask = task;
        this.autoScrollInterval = interval;
    }

    /**
     * Returns true only when the call changed the timer state. True starts a stopped timer, with
     * the interval as both the first delay and the period; false stops a running one. Returns
     * false when there is no timer or it is already in the requested state.
     */
    public boolean setPaused(boolean paused) {
        if (autoScrollTimer == null) {
            return false;
        }
        if (paused && !autoScrollTimer.isRunning()) {
            autoScrollTimer.start(autoScrollTask, autoScrollInterval, autoScrollInterval);
            return true;
        } else if (!paused && autoScrollTimer.isRunning()) {
            autoScrollTimer.stop();
            return true;
        }
        return false;
    }

    //============================== 自动滚动器 =============================================
    public static class PagerAutoScroller implements AutoScrollTimer.Task {
        private ViewPager pager;
        private List<ViewPager> pagers;

        public void addPager(ViewPager pager) {
            if (pager == null) {
                return;
            }
            // The first pager is kept in the single field. Adding a second moves both into the
            // list and clears the single field, and from then on only the list is used. Null
            // pagers are ignored.
            if (this.pager == null && pagers == null) {
                this.pager = pager;
            } else {
                if (pagers == null) {
                    pagers = new ArrayList<>();
                    pagers.add(this.pager);
                    this.pager = null;
                }
                pagers.add(pager);
            }
        }

        /**
         * Same wrap rule as scrollToNext: the last page goes to 0, otherwise to the next page, and
         * pagers with fewer than two pages are left alone.
         */
        public void scrollNext(ViewPager viewPager) {
            PagerAdapter adapter = viewPager.getAdapter();
            final int count = adapter.getCount();
            if (count > 1) {
                int next;
                int c = viewPager.getCurrentItem();
                if (c == count - 1) {
                    next = 0;
                } else {
                    next = c + 1;
                }
                viewPager.setCurrentItem(next, true);
            }
        }

        @Override
        public void run() {
            if (pager != null) {
                scrollNext(pager);
            } else if (pagers != null) {
                for (int i = 0; i < pagers.size(); i++) {
                    scrollNext(pagers.get(i));
                }
            }
        }
    }
}
