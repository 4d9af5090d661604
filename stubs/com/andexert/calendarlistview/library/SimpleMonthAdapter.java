package com.andexert.calendarlistview.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.calendarlistview.library.model.PickDropCalendarBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for CalendarListview's SimpleMonthAdapter (com.github.traex.calendarlistview), as
 * modified for the rent-car calendar: one item per month from the month of the calendar's start,
 * {@link DatePickerController#getMonthCount()} months; the selection starts as the calendar's
 * initial pick-up and drop-off days; days after the calendar's end can't be picked.
 */
public class SimpleMonthAdapter extends RecyclerView.Adapter<SimpleMonthAdapter.ViewHolder>
        implements SimpleMonthView.OnDayClickListener {

    protected final Context mContext;
    protected final DatePickerController mController;
    protected final TypedArray typedArray;
    protected SelectedDays<CalendarDay> selectedDays;
    /** Millis of the picked days in pick order, kept by subclasses as days are tapped. */
    private final ArrayList<Long> selectedMillis = new ArrayList<>();

    public SimpleMonthAdapter(Context context, DatePickerController datePickerController, TypedArray typedArray) {
        this.mContext = context;
        this.mController = datePickerController;
        this.typedArray = typedArray;
        init();
    }

    protected void init() {
        selectedDays = new SelectedDays<>();
        PickDropCalendarBean bean = mController.getCalendarBean();
        if (bean != null && bean.getPickUpTime() > 0) {
            CalendarDay first = new CalendarDay(bean.getPickUpTime());
            selectedDays.setFirst(first);
            selectedMillis.add(first.getDate().getTime());
            if (bean.getDropOffTime() > 0) {
                CalendarDay last = new CalendarDay(bean.getDropOffTime());
                selectedDays.setLast(last);
                selectedMillis.add(last.getDate().getTime());
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new SimpleMonthView(mContext, typedArray), this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SimpleMonthView monthView = holder.simpleMonthView;
        Calendar month = monthAt(position);
        PickDropCalendarBean bean = mController.getCalendarBean();
        CalendarDay lastDay = bean != null && bean.getEndTime() > 0 ? new CalendarDay(bean.getEndTime()) : null;
        monthView.reuse();
        monthView.setMonthParams(month.get(Calendar.YEAR), month.get(Calendar.MONTH),
                selectedDays.getFirst(), selectedDays.getLast(), lastDay);
        monthView.invalidate();
    }

    private Calendar monthAt(int position) {
        Calendar calendar = Calendar.getInstance();
        PickDropCalendarBean bean = mController.getCalendarBean();
        if (bean != null && bean.getStartTime() > 0) {
            calendar.setTimeInMillis(bean.getStartTime());
        }
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, position);
        return calendar;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return Math.max(0, mController.getMonthCount());
    }

    @Override
    public void onDayClick(SimpleMonthView simpleMonthView, CalendarDay calendarDay) {
        if (calendarDay != null) {
            onDayTapped(calendarDay);
        }
    }

    protected void onDayTapped(CalendarDay calendarDay) {
        mController.onDayOfMonthSelected(calendarDay.year, calendarDay.month, calendarDay.day);
        setSelectedDay(calendarDay);
    }

    /** Picks the day: it ends a range whose start is picked, otherwise it starts a new one. */
    public void setSelectedDay(CalendarDay calendarDay) {
        if (selectedDays.getFirst() != null && selectedDays.getLast() == null) {
            selectedDays.setLast(calendarDay);
            mController.onDateRangeSelected(selectedDays);
        } else {
            selectedDays.setFirst(calendarDay);
            selectedDays.setLast(null);
        }
        notifyDataSetChanged();
    }

    /** Millis of the picked days, in pick order. */
    public ArrayList<Long> getSelectedMillis() {
        return selectedMillis;
    }

    /** Whether two days, a start and an end, are picked. */
    public boolean isRangeSelected() {
        return selectedMillis.size() > 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleMonthView simpleMonthView;

        public ViewHolder(android.view.View itemView, SimpleMonthView.OnDayClickListener onDayClickListener) {
            super(itemView);
            simpleMonthView = (SimpleMonthView) itemView;
            simpleMonthView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            simpleMonthView.setClickable(true);
            simpleMonthView.setOnDayClickListener(onDayClickListener);
        }
    }

    /** A day; month is 0-based as in Calendar. */
    public static class CalendarDay implements Serializable {
        private static final long serialVersionUID = -5456695978688356202L;

        public int year;
        public int month;
        public int day;

        /** Today. */
        public CalendarDay() {
            this(System.currentTimeMillis());
        }

        public CalendarDay(long timeInMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            setDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        public CalendarDay(Calendar calendar) {
            setDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        public CalendarDay(int year, int month, int day) {
            setDay(year, month, day);
        }

        public void setDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /** A new calendar at the start of the day (default time zone). */
        public Calendar getCalendar() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, day);
            return calendar;
        }

        /** The start of the day. */
        public Date getDate() {
            return getCalendar().getTime();
        }

        @Override
        public String toString() {
            return "{ year: " + year + ", month: " + month + ", day: " + day + " }";
        }
    }

    /** The first and last picked items; the last is null while only the first is picked. */
    public static class SelectedDays<K> implements Serializable {
        private static final long serialVersionUID = 3942549765282708376L;

        private K first;
        private K last;

        public K getFirst() {
            return first;
        }

        public void setFirst(K first) {
            this.first = first;
        }

        public K getLast() {
            return last;
        }

        public void setLast(K last) {
            this.last = last;
        }
    }
}
