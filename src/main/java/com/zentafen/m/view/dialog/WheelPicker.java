/*
 * Shows the items on a five-row wheel and keeps selectedIndex in step with it. onCreate builds the
 * adapter from the current selectedIndex, the change listener writes each new position back into
 * selectedIndex and the adapter, and onClick reads it. Confirm reports only when the index lies
 * inside items, and both buttons then dismiss. Subclasses hook in by overriding onItemSelected.
 */
package com.zentafen.m.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zentafen.m.R;
import com.zentafen.m.view.customWheelView.adaters.AbstractWheelAdapter;
import com.zentafen.m.view.customWheelView.views.OnWheelChangedListener;
import com.zentafen.m.view.customWheelView.views.WheelView;

import java.util.List;

/**
 * A dialog with one wheel of text items. The wheel is built when the dialog is created, so
 * subclasses may fill {@link #items} and set {@link #selectedIndex} in their constructor. Confirm
 * hands the selected item to the listener and closes the dialog.
 */
public class WheelPicker extends BaseDialog implements View.OnClickListener {

    public interface OnItemSelectedListener {
        void onItemSelected(int index, String item);
    }

    private static final int SELECTED_TEXT_SIZE = 22;
    private static final int NORMAL_TEXT_SIZE = 14;

    /**
     * Held by reference, not copied, and the adapter reads it live for both count and text.
     */
    protected final List<String> items;
    /**
     * Starts at 0 unless a subclass sets it before the dialog is created; changing it after
     * onCreate does not move the wheel.
     */
    protected int selectedIndex;
    private WheelView wheelView;
    private OnItemSelectedListener onItemSelectedListener;

    public WheelPicker(Context context, List<String> items) {
        super(context, true);
        this.items = items;
    }

    /** Index of the item, -1 when it is not listed. */
    public int findIndex(String target) {
        return items.indexOf(target);
    }

    @Override
    protected View createContentView(ViewGroup root) {
        return View.inflate(getContext(), R.layout.dialog_wheel_picker, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wheelView = findViewById(R.id.wheel_wv);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        // The adapter gets the starting index along with the selected and normal text sizes (22
        // and 14), so the centre row is told apart from the first draw.
        final ItemAdapter adapter = new ItemAdapter(getContext(), selectedIndex);
        wheelView.setVisibleItems(5);
        wheelView.setViewAdapter(adapter);
        wheelView.setCurrentItem(selectedIndex);
        wheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedIndex = newValue;
                adapter.setCurrentIndex(newValue);
                // Redraws so the rows pick up the adapter's new current index.
                wheel.invalidateWheel(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The bounds check covers an empty list or an out-of-range index, for example
        // selectedIndex 0 with no items: nothing is reported, but the dialog still closes.
        if (v.getId() == R.id.confirm_btn && selectedIndex >= 0 && selectedIndex < items.size()) {
            onItemSelected(selectedIndex, items.get(selectedIndex));
        }
        dismiss();
    }

    /** The confirmed item; tells the listener. Subclasses that keep the choice override it. */
    protected void onItemSelected(int index, String item) {
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(index, item);
        }
    }

    private class ItemAdapter extends AbstractWheelAdapter {
        ItemAdapter(Context context, int currentIndex) {
            super(context, R.layout.item_pick_wheelview, 0, currentIndex, SELECTED_TEXT_SIZE, NORMAL_TEXT_SIZE);
            setItemTextResource(R.id.tempValue);
        }

        @Override
        public int getItemsCount() {
            // Read on each call, so the wheel follows the list's size at that moment.
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items.get(index);
        }
    }
}
