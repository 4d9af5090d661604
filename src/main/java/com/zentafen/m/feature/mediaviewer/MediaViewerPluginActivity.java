/*
 * Shows a full-screen, swipeable pager of media items taken from a MediaViewerAlbum in the launch
 * intent, opening at the album's show index with an "n/total" title. onCreate must run
 * readIntentData, initViews and setupPager in that order, because the pager needs both the item
 * list and the view. The items list is shared state: the adapter sizes itself from it, only IMAGE
 * items get a page, and deletions shrink it in place. Page actions are not handled here; the item
 * is tagged with an event code and posted on the default EventBus.
 */
package com.zentafen.m.feature.mediaviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zentafen.m.R;
import com.zentafen.m.view.PhotoViewPager;
import com.calneno.common.ui.XFragmentStatePagerAdapter;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.statusbar.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.List;

/**
 * 图片浏览终端
 *
 */

public class MediaViewerPluginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The extra key is shared by start and readIntentData.
     */
    private static final String EXTRA_DATA = "data";
    private TextView titleView;
    private ViewPager viewPager;
    private MediaPagerAdapter pagerAdapter;
    private MediaViewerAlbum mediaData;
    /**
     * The adapter counts and indexes this list, and onImageRemoved removes entries from it
     * directly.
     */
    private List<MediaViewerItem> items;
    private int startIndex;
    private boolean firstLoad = true;

    /**
     * Returns null for an index outside the adapter's count, for a null entry, or for any type
     * other than IMAGE. Each listener callback stamps the item with its own event code before
     * posting it, and the boolean callbacks all return false.
     */
    private Fragment createFragment(final int index) {
        if (items == null || index < 0 || index >= pagerAdapter.getCount()) {
            return null;
        }
        MediaViewerItem item = items.get(index);
        if (item == null) {
            return null;
        }
        switch (item.getType()) {
            case IMAGE:
                MediaViewerPluginImageFragment imageFragment = MediaViewerPluginImageFragment.newInstance(item);
                imageFragment.setListener(new MediaViewerPluginImageFragment.Listener() {
                    @Override
                    public boolean onMoreClick(MediaViewerPluginImageFragment fragment, MediaViewerItem itemInfo) {
                        itemInfo.setEvent(5);
                        EventBus.getDefault().post(itemInfo);
                        return false;
                    }

                    @Override
                    public void onSaveToAlbum(MediaViewerPluginImageFragment fragment, MediaViewerItem itemInfo) {
                        itemInfo.setEvent(2);
                        EventBus.getDefault().post(itemInfo);
                    }

                    @Override
                    public void onLocationClick(MediaViewerPluginImageFragment fragment, MediaViewerItem itemInfo) {
                        itemInfo.setEvent(3);
                        EventBus.getDefault().post(itemInfo);
                    }

                    @Override
                    public void onDelete(MediaViewerPluginImageFragment fragment, MediaViewerItem itemInfo) {
                        // Deletion alone is handled in this activity, so the list, pager and title
                        // update before the event is posted.
                        MediaViewerPluginActivity.this.onImageRemoved(fragment, itemInfo);
                    }

                    @Override
                    public boolean onExtraAction(MediaViewerPluginImageFragment fragment, MediaViewerItem item) {
                        item.setEvent(4);
                        EventBus.getDefault().post(item);
                        return false;
                    }

                    @Override
                    public boolean onMoreDialogDismiss(MediaViewerPluginImageFragment fragment, MediaViewerItem item) {
                        item.setEvent(6);
                        EventBus.getDefault().post(item);
                        return false;
                    }
                });
                return imageFragment;
            default:
                return null;
        }
    }

    /**
     * Leaves all fields unchanged when the intent, its extras or the payload is missing or of
     * another type, so a bad payload in onNewIntent keeps the previous album.
     */
    private void readIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        Serializable serializable = bundle.getSerializable(EXTRA_DATA);
        if (serializable == null) {
            return;
        }
        if (serializable instanceof MediaViewerAlbum) {
            mediaData = (MediaViewerAlbum) serializable;
            startIndex = mediaData.getShowIndex();
            items = mediaData.getItems();
        }
    }

    private void initViews() {
        findViewById(R.id.closeIv).setOnClickListener(this);
        titleView = findViewById(R.id.titleTv);
        viewPager = (PhotoViewPager) findViewById(R.id.pbrowser_vp);
        // Keeps two pages alive on each side of the current one, so nearby images are already
        // built while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int index) {
                        updateTitle(index);
                    }
                });
    }

    /**
     * Shows a one-based counter, so index 1 of 5 reads "2/5"; a single item or an empty list hides
     * the title.
     */
    private void updateTitle(int currentIndex) {
        if (pagerAdapter.getCount() > 1) {
            titleView.setText(currentIndex + 1 + "/" + pagerAdapter.getCount());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    private void onImageRemoved(MediaViewerPluginImageFragment fragment, MediaViewerItem item) {
        int position = items.indexOf(item);
        if (position > -1) {
            // An item not found in the list is ignored entirely.
            items.remove(position);
            // The pager must hear of the change before its next layout, also when the viewer closes.
            pagerAdapter.notifyDataSetChanged();
            // The event is posted only after the list and pager reflect the removal.
            item.setEvent(1);
            EventBus.getDefault().post(item);
            int totalCount = items.size();
            // Removing the last remaining item closes the viewer. For example, with three items,
            // deleting position 2 leaves a count of 2, which equals the position, so the title
            // moves to index 1 and reads "2/2".
            if (totalCount == 0) {
                onBackPressed();
            } else {
                updateTitle(position == totalCount ? --position : position);
            }
        }
    }

    /**
     * Creates a fresh adapter on each call, so onNewIntent rebuilds every page from the new list
     * and jumps to its start index.
     */
    private void setupPager() {
        // 初始化ViewPager
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startIndex);
        updateTitle(startIndex);
    }

    /**
     * 显示图片预览UI
     *
     * @param ct   {@link Context}
     * @param data {@link MediaViewerAlbum}
     */
    public static void start(Context ct, MediaViewerAlbum data) {
        // Does nothing, silently, without a context or an album.
        if (ct == null) {
            return;
        } else if (data == null) {
            return;
        }
        Intent intent = new Intent(ct, MediaViewerPluginActivity.class);
        intent.putExtra(EXTRA_DATA, data);
        // When the context resolves to an activity, the viewer starts from it with the open
        // transition; otherwise it starts from the raw context with no transition.
        FragmentActivity activity = ContextUtils.getActivity(ct);
        if (activity != null) {
            activity.startActivity(intent);
            //切换动画
            ActivityUtil.applyOpenAnimation(activity);
        } else {
            ct.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super, so it acts on the exit of the finishing activity.
        ActivityUtil.applyExitTransition(this);
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == R.id.closeIv) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediaviewer_plugin);
        //沉浸式状态栏
        StatusBarUtils.setStatusBarColor(this, Color.BLACK, 0);
        readIntentData();
        initViews();
        setupPager();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The stored intent must be replaced first, because readIntentData reads getIntent().
        setIntent(intent);
        readIntentData();
        setupPager();
    }

    private class MediaPagerAdapter extends XFragmentStatePagerAdapter<MediaViewerItem> {
        MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected boolean isSameItem(MediaViewerItem oldItem, MediaViewerItem newItem) {
            // Two entries match only when both are non-null and equal.
            return oldItem != null && newItem != null && oldItem.equals(newItem);
        }

        @Override
        protected int getPosition(MediaViewerItem item) {
            // Reports the item's current index in items, which is -1 once it has been removed, and
            // 0 when the list is empty.
            return getCount() > 0 ? items.indexOf(item) : 0;
        }

        @Override
        protected MediaViewerItem getDataItem(int position) {
            // Returns null once the position reaches the count, for example after a removal
            // shortens the list.
            return getCount() > position ? items.get(position) : null;
        }

        @Override
        public int getCount() {
            // Zero until an album has been read.
            return items == null ? 0 : items.size();
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

    }
}
