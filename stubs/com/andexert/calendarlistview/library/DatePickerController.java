package com.andexert.calendarlistview.library;

import android.content.Context;
import android.content.res.TypedArray;

import com.andexert.calendarlistview.library.model.PickDropCalendarBean;

/**
 * Stand-in for CalendarListview's DatePickerController (com.github.traex.calendarlistview), as
 * modified for the rent-car calendar: the controller also supplies the calendar's limits, the
 * month adapter and the number of months.
 */
public interface DatePickerController {

    int getMaxYear();

    /** A day was tapped; month is 0-based. */
    void onDayOfMonthSelected(int year, int month, int day);

    /** The selection changed; the last day is null while only the first one is picked. */
    void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);

    /** The limits and initial range of the calendar. */
    PickDropCalendarBean getCalendarBean();

    /** Makes the adapter of the month list. */
    SimpleMonthAdapter createAdapter(Context context, DatePickerController controller, TypedArray typedArray);

    /** Number of months listed, from the month of the calendar's start. */
    int getMonthCount();
}
