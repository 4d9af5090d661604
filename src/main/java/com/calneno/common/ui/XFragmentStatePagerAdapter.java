/*
 * Remembers, for each fragment the pager instantiates, the data item and position it was made for,
 * and forgets both when the pager destroys it. After a data change, getItemPosition keeps a page
 * only if its item is still at exactly the same position. Otherwise the page is dropped and
 * rebuilt.
 */
package com.calneno.common.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * A FragmentStatePagerAdapter over a list of data items that follows changes of the list: after
 * notifyDataSetChanged a page keeps its fragment when its item is still at the same position, and
 * is dropped when the item is gone or has moved.
 */
public abstract class XFragmentStatePagerAdapter<T> extends FragmentStatePagerAdapter {

    private final Map<Object, T> pageItems = new HashMap<>();
    private final Map<Object, Integer> pagePositions = new HashMap<>();

    public XFragmentStatePagerAdapter(@NonNull FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /** Whether the two items stand for the same page. */
    protected abstract boolean isSameItem(T oldItem, T newItem);

    /** The position of the item in the data now, or a negative number when it is gone. */
    protected abstract int getPosition(T item);

    /** The data item at the position. */
    protected abstract T getDataItem(int position);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object page = super.instantiateItem(container, position);
        // Keyed by the fragment object the base class returns, which is the object the pager later
        // hands back.
        pageItems.put(page, getDataItem(position));
        pagePositions.put(page, position);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        pageItems.remove(object);
        pagePositions.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        T item = pageItems.get(object);
        // A fragment with no recorded item, or whose item was null, is always rebuilt.
        if (item == null) {
            return POSITION_NONE;
        }
        int position = getPosition(item);
        // Example: pages were made for [A, B, C] and A is then removed. B is now found at 0 but
        // was made at 1, so its page is dropped. With unchanged data B is found at 1 again and
        // kept.
        if (position < 0 || position >= getCount()
                || !Integer.valueOf(position).equals(pagePositions.get(object))) {
            return POSITION_NONE;
        }
        // The item now stored at that position must also match, or the page is rebuilt.
        return isSameItem(item, getDataItem(position)) ? position : POSITION_NONE;
    }
}
