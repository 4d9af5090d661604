package com.zentafen.m.feature.calendar;

import android.content.Context;
import android.util.AttributeSet;

import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;

public class RentCarDayPickerView extends DayPickerView {
    public RentCarDayPickerView(Context context) {
        super(context);
    }

    public RentCarDayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void resetSelection() {
        // 清空已选列表，并以新建的日期对象重新选择
        if (mAdapter == null) {
            return;
        }
        // Does nothing while mAdapter is null. Otherwise it clears the selection and then selects
        // a freshly created CalendarDay (today).
        mAdapter.getSelectedMillis().clear();
        mAdapter.setSelectedDay(new SimpleMonthAdapter.CalendarDay());
    }
}
