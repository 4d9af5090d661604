/*
 * Pages fragments into a ViewPager through one FragmentManager, batching every add, attach and
 * detach between startUpdate and finishUpdate into a single transaction. Each page is looked up by
 * tag before getItem is asked to create it. Pages that leave are detached rather than removed, so
 * their instances stay in the manager for reuse. setPrimaryItem moves menu visibility and the
 * user-visible hint to the current page.
 */
package com.zentafen.m.common.base;

import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Fragment pager adapter that attaches pages to the pager's own container id
 * and lets subclasses supply the fragment tags.
 */
public abstract class CustomFragmentPageAdapter extends PagerAdapter{
    private static final String TAG = "CFPageAdapter";
    private static final boolean DEBUG = false;

    public abstract Fragment getItem(int position);

    public abstract String getPageTag(int position);

    private final FragmentManager fragmentManager;
    /**
     * Opened by the first instantiate or destroy of an update pass, then committed and cleared by
     * finishUpdate.
     */
    private FragmentTransaction curTransaction = null;
    private Fragment curPrimary = null;

    public CustomFragmentPageAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        // The container id is part of the default fragment tag and is the add target, so a pager
        // without an id is rejected.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        final long itemId = getItemId(position);

        // Do we already have this fragment?
        String name = makeItemTag(container.getId(), itemId, position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            // Reattaching a fragment that destroyItem detached reuses its instance and state
            // instead of calling getItem again.
            curTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            curTransaction.add(container.getId(), fragment, makeItemTag(container.getId(), itemId, position));
        }
        if (fragment != curPrimary) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    private String makeItemTag(int containerId, long itemId, int position) {
        String tag = getPageTag(position);
        // A non-empty subclass tag wins and must be unique per page, or two positions share one
        // fragment. Otherwise, for example, container id 100 and item id 2 give
        // android:switcher:100:2.
        if (!TextUtils.isEmpty(tag)) {
            return tag;
        }
        return "android:switcher:" + containerId + ":" + itemId;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // Detaching tears down the view but leaves the fragment registered under its tag, where
        // instantiateItem can find it.
        curTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != curPrimary) {
            if (curPrimary != null) {
                curPrimary.setMenuVisibility(false);
                curPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            curPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (curTransaction != null) {
            // Committing now, even after state is saved, makes the added fragments' views exist
            // before ViewPager checks isViewFromObject.
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // The adapter saves nothing; fragments are found again through their tags in the
        // FragmentManager.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
