/*
 * Pairs one WheelView with its item list and selected value string, and installs a new
 * DateWheelAdapter over that same list on each refill. Because the adapter holds the list object
 * itself, clearing it changes the old adapter's data until setupWheel replaces it.
 */
package com.zentafen.m.feature.calendar;

import android.content.Context;

import com.zentafen.m.view.customWheelView.views.WheelView;

import java.util.ArrayList;

public class WheelColumn {
    private static final int VISIBLE_ITEMS = 5;
    final ArrayList<String> items = new ArrayList<>();
    private final Context context;
    private final WheelView wheelView;
    private final BaseTimePicker owner;

    DateWheelAdapter adapter;
    WheelColumnListener listener;
    String selectedValue;

    String todayLabel;

    public WheelColumn(Context context, BaseTimePicker owner, WheelView wheelView) {
        this.context = context;
        this.owner = owner;
        this.wheelView = wheelView;
    }

    public int getSelectedIndex() {
        return items.indexOf(selectedValue);
    }

    /**
     * Removing a previous listener first keeps a repeated init from registering twice.
     */
    public void setListener(WheelColumnListener listener) {
        if (this.listener != null) {
            wheelView.removeChangingListener(this.listener);
            wheelView.removeScrollingListener(this.listener);
        }
        this.listener = listener;
        wheelView.addChangingListener(this.listener);
        wheelView.addScrollingListener(this.listener);
        wheelView.setShadowsHeightMult(0.5714286F);
    }

    public void setupWheel(int selectedIndex) {
        adapter = new DateWheelAdapter(context, items, selectedIndex, owner.currentItemSize, owner.maxItemSize);
        adapter.setTodayLabel(todayLabel);
        wheelView.setVisibleItems(VISIBLE_ITEMS);
        wheelView.setViewAdapter(adapter);
        wheelView.setCurrentItem(selectedIndex);

        int index = getSelectedIndex();
        // A value no longer in the refilled list fires the listener, so the item now shown is read
        // back and the owner recomputes; setListener must therefore run before the first call.
        if (index == -1) {
            this.listener.onChanged(wheelView, index, selectedIndex);
        }
    }
}
