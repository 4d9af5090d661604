/*
 * Fragment pager over a caller-supplied list: page i is items.get(i), and the count is the list
 * size, or 0 before setItems. Empty page tags make the base adapter fall back to its default tag
 * built from container id and position.
 */
package com.zentafen.m.common.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class XPagerAdapter<T extends Fragment> extends CustomFragmentPageAdapter {

    private Context context;
    private List<T> items;

    public XPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public T getItem(int position) {
        return position < getCount() ? items.get(position) : null;
    }

    @Override
    public String getPageTag(int position) {
        return "";
    }

    public void setItems(@NonNull List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
}
