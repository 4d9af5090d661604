package com.andexert.calendarlistview.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for CalendarListview's DayPickerView (com.github.traex.calendarlistview): a vertical
 * list of months whose adapter comes from the {@link DatePickerController}.
 */
public class DayPickerView extends RecyclerView {

    private static final int[] NO_ATTRS = new int[0];

    protected Context mContext;
    protected SimpleMonthAdapter mAdapter;
    private DatePickerController mController;
    private final TypedArray typedArray;

    public DayPickerView(Context context) {
        this(context, null);
    }

    public DayPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // No attributes are requested, so the typed array holds none and styling set in layout XML
        // never reaches the month views; the real DayPickerView reads its styleable attributes
        // here.
        typedArray = context.obtainStyledAttributes(attrs, NO_ATTRS);
        setLayoutManager(new LinearLayoutManager(context));
        setVerticalScrollBarEnabled(false);
        setFadingEdgeLength(0);
    }

    public void setController(DatePickerController controller) {
        mController = controller;
        mAdapter = controller.createAdapter(getContext(), controller, typedArray);
        setAdapter(mAdapter);
    }

    public DatePickerController getController() {
        return mController;
    }

    @Override
    public SimpleMonthAdapter getAdapter() {
        return mAdapter;
    }

    /** Clears the selected days. */
    public void resetSelection() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.getSelectedMillis().clear();
        mAdapter.selectedDays.setFirst(null);
        mAdapter.selectedDays.setLast(null);
        mAdapter.notifyDataSetChanged();
    }

    /** Scrolls so the month at the position starts offset px below the list's top. */
    public void scrollToPositionWithOffset(int position, int offset) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
        }
    }
}
