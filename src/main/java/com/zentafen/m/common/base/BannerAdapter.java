/*
 * Base ViewPager adapter for banner pages whose page count comes from the BannerPager data source.
 * Each page object must be the View itself, because isViewFromObject compares by identity and
 * destroyItem casts the object to View to remove it.
 */
package com.zentafen.m.common.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.zentafen.m.tool.BannerPager;

public abstract class BannerAdapter<D> extends PagerAdapter {

    protected BannerPager<D> dataSource;
    protected Context context;

    public BannerAdapter(Context context, BannerPager<D> dataSource) {
        this.context = context;
        this.dataSource = dataSource;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return dataSource.getItemCount();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // This marks every page as stale, so notifyDataSetChanged destroys and rebuilds all pages.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

}
