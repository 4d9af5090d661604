package com.zentafen.m.feature.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.andexert.calendarlistview.library.DatePickerController;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.andexert.calendarlistview.library.SimpleMonthView;
import com.andexert.calendarlistview.library.model.PickDropCalendarBean;
import com.calneno.common.util.TimeUtil;

import java.util.ArrayList;

public class RentCarSimpleMonthAdapter extends SimpleMonthAdapter {
  public RentCarSimpleMonthAdapter(Context context,
      DatePickerController controller,
      TypedArray typedArray) {
    super(context, controller, typedArray);
  }

  @Override
  public void onDayClick(@Nullable SimpleMonthView monthView, SimpleMonthAdapter.CalendarDay day) {
    if (day == null) {
      return;
    }

    // The list is restarted unless it holds exactly one day and the tapped day is not before
    // it. The tapped day is always appended, so the list ends with one or two
    // entries.
    ArrayList<Long> selectedDays = getSelectedMillis();
    long dayInMill = day.getDate().getTime();

    // 已选日期不止一个，或唯一的已选日期与本次日期比较结果小于0时，
    // 清空已选日期。
    boolean shouldClear = selectedDays.size() != 1
        || TimeUtil.daysBetween(selectedDays.get(0), dayInMill) < 0;

    if (shouldClear && selectedDays.size() > 0) {
      selectedDays.clear();
    }

    selectedDays.add(dayInMill);
    super.onDayClick(monthView, day);
  }

  @NonNull
  @Override
  public SimpleMonthAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Each month view takes its start time and time zone from the controller's
    // PickDropCalendarBean.
    RentCarSimpleMonthView v = new RentCarSimpleMonthView(mContext, typedArray);
    PickDropCalendarBean pickDropCalendarBean = mController.getCalendarBean();
    v.setStartTime(pickDropCalendarBean.getStartTime());
    v.setTimeZone(pickDropCalendarBean.timeZone);
    return new SimpleMonthAdapter.ViewHolder(v, this);
  }

  @Override
  public void setSelectedDay(SimpleMonthAdapter.CalendarDay date) {
    if (date == null) {
      return;
    }

    // When isRangeSelected() holds, the date fills the last slot of selectedDays. Otherwise it
    // becomes the first slot and the last is cleared.
    if (isRangeSelected()) {
      selectedDays.setLast(date);
    } else {
      selectedDays.setFirst(date);
      selectedDays.setLast(null);
    }

    // Reports the updated pair to the controller before the redraw.
    mController.onDateRangeSelected(selectedDays);

    notifyDataSetChanged();
  }
}
