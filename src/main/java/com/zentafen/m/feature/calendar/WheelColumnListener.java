/*
 * Forwards one column's wheel events to BaseTimePicker.onColumnChanged and copies the shown item
 * into the column's selectedValue. A change during a scroll is stored but ignored by the owner
 * while scrolling is true. onScrollingFinished clears the flag and triggers the handling, reading
 * the selection itself only if no change event arrived since the scroll started.
 */
package com.zentafen.m.feature.calendar;

import com.zentafen.m.view.customWheelView.views.OnWheelChangedListener;
import com.zentafen.m.view.customWheelView.views.OnWheelScrollListener;
import com.zentafen.m.view.customWheelView.views.WheelView;

public class WheelColumnListener implements OnWheelChangedListener, OnWheelScrollListener {
    boolean scrolling;
    private final boolean isPickup;
    private final BaseTimePicker owner;
    private final WheelColumn column;
    /**
     * Reset at scroll start, so onScrollingFinished knows whether onChanged already read the
     * selection.
     */
    private boolean changed;

    public WheelColumnListener(BaseTimePicker owner, WheelColumn column, boolean isPickup) {
        this.owner = owner;
        this.column = column;
        this.isPickup = isPickup;
    }

    @Override
    public void onScrollingFinished(WheelView wheelView) {
        if (!changed) {
            updateSelection(wheelView);
        }
        scrolling = false;
        owner.onColumnChanged(column, isPickup);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        changed = true;
        updateSelection(wheel);
        owner.onColumnChanged(column, isPickup);
    }

    @Override
    public void onScrollingStarted(WheelView wheelView) {
        changed = false;
        scrolling = true;
        owner.changed = true;
    }

    /**
     * getItemText must precede getDateText, because the adapter records the raw value only while
     * formatting.
     */
    void updateSelection(WheelView wheel) {
        int currentItem = wheel.getCurrentItem();
        DateWheelAdapter adapter = column.adapter;
        adapter.setCurrentIndex(currentItem);
        owner.highlightSelected(adapter.getItemText(currentItem), adapter);
        column.selectedValue = adapter.getDateText();
    }
}
