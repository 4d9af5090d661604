package com.zentafen.m.feature.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.andexert.calendarlistview.library.SimpleMonthView;
import com.andexert.calendarlistview.library.c_2;
import com.andexert.calendarlistview.library.model.PickDropCalendarBean;
import com.calneno.common.util.TimeUtil;

import java.util.ArrayList;

public class RentCarSimpleMonthAdapter extends SimpleMonthAdapter {
  public RentCarSimpleMonthAdapter(Context context,
      c_2 controller,
      TypedArray typedArray) {
    super(context, controller, typedArray);
  }

  @Override
  public void a(@Nullable SimpleMonthView monthView, SimpleMonthAdapter.a_2 day) {
    if (day == null) {
      return;
    }

    // The list is restarted unless it holds exactly one day whose compareDay against the tapped
    // day is not negative. The tapped day is always appended, so the list ends with one or two
    // entries.
    ArrayList<Long> selectedDays = b();
    long dayInMill = day.b().getTime();

    // 已选日期不止一个，或唯一的已选日期与本次日期比较结果小于0时，
    // 清空已选日期。
    boolean shouldClear = selectedDays.size() != 1
        || TimeUtil.compareDay(selectedDays.get(0), dayInMill) < 0;

    if (shouldClear && selectedDays.size() > 0) {
      selectedDays.clear();
    }

    selectedDays.add(dayInMill);
    super.a(monthView, day);
  }

  @NonNull
  @Override
  public SimpleMonthAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Each month view takes its start time and time zone from the controller's
    // PickDropCalendarBean.
    RentCarSimpleMonthView v = new RentCarSimpleMonthView(a, c);
    PickDropCalendarBean pickDropCalendarBean = b.v();
    v.setStartTime(pickDropCalendarBean.o());
    v.setTimeZone(pickDropCalendarBean.q);
    return new SimpleMonthAdapter.ViewHolder(v, this);
  }

  @Override
  public void l(SimpleMonthAdapter.a_2 date) {
    if (date == null) {
      return;
    }

    // When j() holds, the date fills the second slot of f. Otherwise it becomes the first slot and
    // the second is cleared.
    if (j()) {
      f.d(date);
    } else {
      f.c(date);
      f.d(null);
    }

    // Reports the updated pair to the controller before the redraw.
    b.y(f);

    notifyDataSetChanged();
  }
}
