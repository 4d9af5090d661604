/*
 * Shows a three-wheel year, month and day picker limited to an inclusive range, which spans the
 * years 1950 through 2025 unless setDateRange replaces it. Callers may fix the starting date with
 * setDate or setDateMillis before the dialog is created; otherwise onCreate starts on today,
 * pulled into the range. onCreate fills the year, month and day lists, wraps each in an adapter,
 * and wires change listeners that cascade: a new year rebuilds the months and days, and a new
 * month rebuilds the days, each time resetting the lower wheels to their first allowed entry. The
 * selected fields are shared state that the fill methods read and that the confirm callback
 * receives.
 */
package com.zentafen.m.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.app.util.ErrorLogger;
import com.zentafen.m.view.customWheelView.adaters.AbstractWheelAdapter;
import com.zentafen.m.view.customWheelView.views.OnWheelChangedListener;
import com.zentafen.m.view.customWheelView.views.OnWheelScrollListener;
import com.zentafen.m.view.customWheelView.views.WheelView;
import com.calneno.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * 内部日期选择滚轮
 * 提供的方法:
 * 1. setDate 默认日期
 * 2. setDateRange 日期范围
 * 3. setOnDateSelectedListener 确认回调
 */
public class DateWheelDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Inclusive lower bound of the range with a 1-based month, kept as separate parts so that each
     * fill method can compare against its own wheel.
     */
    private int startYear = 1950;
    private int startMonth = 1;
    private int startDay = 1;
    /**
     * Inclusive upper bound; endYear also becomes the last entry of the year list in onCreate.
     */
    private int endYear = 2025;
    private int endMonth = 12;
    private int endDay = 31;


    private long startMillis;
    private long endMillis;
    private WheelView yearWheel, monthWheel, dayWheel;

    private Context context;

    /**
     * Backing lists handed by reference to the adapters; the fill methods clear and refill them in
     * place, and the listeners then build new adapters over them.
     */
    private ArrayList<Integer> years = new ArrayList<>();
    private ArrayList<Integer> months = new ArrayList<>();
    private ArrayList<Integer> days = new ArrayList<>();

    private DateWheelAdapter yearAdapter, monthAdapter, dayAdapter;

    /**
     * dayCount is the length of the selected month, written by updateDayCount; monthCount stays 12
     * and is the upper limit passed to fillMonths.
     */
    private int yearLimit, monthCount = 12, dayCount;

    /**
     * Current choice with a 1-based month; fillMonths and fillDays read these to decide how to
     * trim, so they must be set before those methods run.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private int selectedTextSize = 22, normalTextSize = 14;

    /**
     * Set by setDate so that onCreate keeps the caller's date instead of choosing today.
     */
    private boolean initialized = false;

    private View rootView;
    private View childRootView;
    private TextView confirmView;
    private TextView cancelView;

    public DateWheelDialog(Context context) {
        super(context);
        this.context = context;
    }

    private OnDateSelectedListener onDateSelectedListener;

    public void setOnDateSelectedListener(OnDateSelectedListener callback) {
        this.onDateSelectedListener = callback;
    }

    private OnCancelListener onCancelListener;

    private int currentYear() {
        Calendar calendar = TimeUtil.getCalendar();
        return calendar.get(Calendar.YEAR);
    }

    private int currentMonth() {
        Calendar calendar = TimeUtil.getCalendar();
        return calendar.get(Calendar.MONTH) + 1;
    }

    private int currentDay() {
        Calendar calendar = TimeUtil.getCalendar();
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Stores the date without checking it against the range; onCreate reads these values once to
     * position the wheels, so a call after creation does not move them.
     */
    public void setDate(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
        initialized = true;
        updateDayCount(year, month);
    }

    /**
     * Splits the instant into year, 1-based month and day in the default time zone; the +1 is
     * needed because Calendar.MONTH counts from 0.
     */
    public void setDateMillis(long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        setDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * Reduces both instants to year, month and day in the default time zone, so the time of day is
     * dropped; the bounds must be set before onCreate, which reads them to fill the wheels.
     */
    public void setDateRange(long startDate, long endDate) {
        this.startMillis = startDate;
        this.endMillis = endDate;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate);
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endDate);
        endYear = end.get(Calendar.YEAR);
        endMonth = end.get(Calendar.MONTH) + 1;
        endDay = end.get(Calendar.DAY_OF_MONTH);
        ErrorLogger.log("startYear=>  ", startYear);
        ErrorLogger.log("startMonth=>  ", startMonth);
        ErrorLogger.log("startDay=>  ", startDay);
        ErrorLogger.log("endYear=>  ", endYear);
        ErrorLogger.log("endMonth=>  ", endMonth);
        ErrorLogger.log("endDay=>  ", endDay);
    }

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    public interface OnCancelListener {
        void onCancel(View v);
    }


    /**
     * Adds each year from 1950 up to the argument that is not before startYear; onCreate passes
     * endYear, so the second condition holds there. For example, startYear 2010 and year 2025 give
     * 2010 through 2025, 16 entries.
     */
    private void fillYears(int year) {
        years.clear();
        for (int i = 1950; i <= year; i++) {
            if (i >= startYear && year <= endYear) {
                years.add(i);
            }
        }
    }

    /**
     * Starts from 1..month and then trims by the selected year: with the range starting in April
     * 2023 and 2023 selected, the list becomes 4..12. If start and end fall in the same year, both
     * trims apply.
     */
    private void fillMonths(int month) {
        months.clear();
        for (int i = 1; i <= month; i++) {
            months.add(i);
        }

        Iterator<Integer> iterator = months.iterator();
        //当前点击为起始年份
        if (selectedYear == startYear) {
            while (iterator.hasNext()) {
                int m = iterator.next();
                if (m < startMonth) {
                    iterator.remove();
                }
            }
        }

        Iterator<Integer> iterator2 = months.iterator();
        //当前点击为最后年份
        if (selectedYear == endYear) {
            while (iterator2.hasNext()) {
                int m = iterator2.next();
                if (m > endMonth) {
                    iterator2.remove();
                }
            }
        }
    }

    /**
     * Trims only when the selected year and month equal a bound: a start day of 15 in the start
     * month leaves 15..dayCount, and the end month drops the days after endDay.
     */
    private void fillDays(int day) {
        days.clear();
        for (int i = 1; i <= day; i++) {
            days.add(i);
        }

        Iterator<Integer> iterator = days.iterator();

        if (selectedYear == startYear && selectedMonth == startMonth) {
            while (iterator.hasNext()) {
                int d = iterator.next();
                if (d < startDay) {
                    iterator.remove();
                }
            }
        }

        Iterator<Integer> iterator2 = days.iterator();

        if (selectedYear == endYear && selectedMonth == endMonth) {
            while (iterator2.hasNext()) {
                int d = iterator2.next();
                if (d > endDay) {
                    iterator2.remove();
                }
            }
        }
    }

    /**
     * Counts steps from startYear, so 2023 with startYear 2020 gives 3; a year outside the range
     * gives endYear - startYear + 1, one past the last position.
     */
    private int yearIndexOf(int year) {
        int index = 0;
        for (int i = startYear; i <= endYear; i++) {
            if (i == year) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * List.indexOf, so a month that was trimmed away gives -1.
     */
    private int monthIndexOf(int month) {
        return months.indexOf(month);
    }

    private int dayIndexOf(int day) {
        return days.indexOf(day);
    }

    /**
     * Gregorian leap rule: 2024 and 2000 are leap years, 1900 is not; a month outside 1..12 leaves
     * dayCount at its previous value.
     */
    private void updateDayCount(int year, int month) {
        boolean isLeapYear = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                dayCount = 31;
                break;
            case 2:
                if (isLeapYear) {
                    dayCount = 29;
                } else {
                    dayCount = 28;
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                dayCount = 30;
                break;
            default:
                break;
        }
    }

    /**
     * Walks the views the adapter has created so far, setting 22sp on the ones whose text equals
     * the choice and 14sp on the rest; each item view is cast to TextView.
     */
    public void highlightSelected(String text, DateWheelAdapter adapter) {
        ArrayList<View> itemViews = adapter.getItemViews();
        final int count = itemViews.size();
        for (int i = 0; i < count; i++) {
            TextView textView = (TextView) itemViews.get(i);
            if (text.equals(textView.getText().toString())) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedTextSize);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);
            }
        }

    }

    /**
     * Shows an Integer list as text in item_pick_wheelview rows, with the text placed in
     * R.id.tempValue.
     */
    private class DateWheelAdapter extends AbstractWheelAdapter {
        ArrayList<Integer> items;

        protected DateWheelAdapter(Context context, ArrayList<Integer> items, int currentItem, int selectedTextSize, int normalTextSize) {
            super(context, R.layout.item_pick_wheelview, 0, currentItem, selectedTextSize, normalTextSize);
            this.items = items;
            setItemTextResource(R.id.tempValue);
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            View view = super.getItemView(index, convertView, parent);
            return view;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Returns null outside the list; the listeners parse this text with Integer.parseInt,
            // so they rely on the wheel's index being valid.
            return (index >= 0 && index < getItemsCount()) ? items.get(index) + "" : null;
        }

        @Override
        protected void configureTextView(TextView mCurrentTextView, int position) {
            super.configureTextView(mCurrentTextView, position);

        }
    }

    @Override
    protected int getDialogWidth() {
        // 85% of the screen width, truncated: 1080 px gives 918.
        return (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
    }

    @Override
    protected View createContentView(ViewGroup parent) {
        // Inflated with no parent view, so the parent argument is not used.
        return View.inflate(getContext(), R.layout.dialog_pick_date, null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            // Without a cancel listener, cancel just dismisses.
            if (null == onCancelListener) {
                dismiss();
            } else {
                onCancelListener.onCancel(v);
            }
        } else if (id == R.id.confirm_btn) {
            if (null == onDateSelectedListener) {
                dismiss();
            } else {
                onDateSelectedListener.onDateSelected(selectedYear, selectedMonth, selectedDay);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        yearWheel = (WheelView) findViewById(R.id.year_wv);
        monthWheel = (WheelView) findViewById(R.id.month_wv);
        dayWheel = (WheelView) findViewById(R.id.day_wv);

        rootView = findViewById(R.id.root_view);
        childRootView = findViewById(R.id.child_root_view);
        confirmView = (TextView) findViewById(R.id.confirm_btn);
        cancelView = (TextView) findViewById(R.id.cancel_btn);

        rootView.setOnClickListener(this);
        childRootView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        // Defaults to today from TimeUtil, kept within the range, only if setDate was never called.
        if (!initialized) {
            // Packs dates as yyyymmdd integers so that plain comparison orders them: year 2024,
            // month 3, day 5 becomes 20240305.
            int today = currentYear() * 10000 + currentMonth() * 100 + currentDay();
            if (today < startYear * 10000 + startMonth * 100 + startDay) {
                setDate(startYear, startMonth, startDay);
            } else if (today > endYear * 10000 + endMonth * 100 + endDay) {
                setDate(endYear, endMonth, endDay);
            } else {
                setDate(currentYear(), currentMonth(), currentDay());
            }
        }

        yearLimit = endYear;

        // The year list runs up to endYear and must exist before yearIndexOf positions the wheel.
        fillYears(yearLimit);

        // The adapter gets the starting index for its highlight, and setCurrentItem then scrolls
        // the wheel to the same position.
        yearAdapter = new DateWheelAdapter(context, years, yearIndexOf(selectedYear), selectedTextSize, normalTextSize);
        yearWheel.setVisibleItems(5);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setCurrentItem(yearIndexOf(selectedYear));

        // Trimmed against the selectedYear fixed above, so the month list matches the starting
        // year.
        fillMonths(monthCount);

        monthAdapter = new DateWheelAdapter(context, months, monthIndexOf(selectedMonth), selectedTextSize, normalTextSize);
        monthWheel.setVisibleItems(5);
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCurrentItem(monthIndexOf(selectedMonth));

        // dayCount must reflect the selected year and month before fillDays sizes the day list.
        updateDayCount(selectedYear, selectedMonth);
        fillDays(dayCount);

        dayAdapter = new DateWheelAdapter(context, days, dayIndexOf(selectedDay), selectedTextSize, normalTextSize);
        dayWheel.setVisibleItems(5);
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setCurrentItem(dayIndexOf(selectedDay));

        // Order matters: selectedYear is set before fillMonths, and selectedMonth is taken from
        // months.get(0) before updateDayCount and fillDays. With a range starting on 15 April
        // 2023, choosing 2023 lands on month 4, day 15.
        yearWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                yearAdapter.setCurrentIndex(wheel.getCurrentItem());
                String currentText = (String) yearAdapter.getItemText(wheel.getCurrentItem());
                selectedYear = Integer.parseInt(currentText);
                highlightSelected(currentText, yearAdapter);
                fillMonths(monthCount);
                // A new adapter is built because the month list was refilled in place; the wheel
                // and selectedMonth both go to index 0.
                monthAdapter = new DateWheelAdapter(context, months, 0, selectedTextSize, normalTextSize);
                monthWheel.setVisibleItems(5);
                monthWheel.setViewAdapter(monthAdapter);
                monthWheel.setCurrentItem(0);
                selectedMonth = months.get(0);
                updateDayCount(selectedYear, selectedMonth);
                fillDays(dayCount);
                dayAdapter = new DateWheelAdapter(context, days, 0, selectedTextSize, normalTextSize);
                dayWheel.setVisibleItems(5);
                dayWheel.setViewAdapter(dayAdapter);
                dayWheel.setCurrentItem(0);
                selectedDay = days.get(0);
            }
        });
        // Highlights again once a scroll settles, so the final item is sized correctly.
        yearWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) yearAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(currentText, yearAdapter);
            }
        });

        // A month change keeps the year and resets the day wheel to the first allowed day of the
        // new month.
        monthWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                monthAdapter.setCurrentIndex(wheel.getCurrentItem());
                String currentText = (String) monthAdapter.getItemText(wheel.getCurrentItem());
                selectedMonth = Integer.parseInt(currentText);
                highlightSelected(currentText, monthAdapter);
                updateDayCount(selectedYear, selectedMonth);
                fillDays(dayCount);
                dayAdapter = new DateWheelAdapter(context, days, 0, selectedTextSize, normalTextSize);
                dayWheel.setVisibleItems(5);
                dayWheel.setViewAdapter(dayAdapter);
                dayWheel.setCurrentItem(0);
                selectedDay = days.get(0);
            }
        });
        monthWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) monthAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(currentText, monthAdapter);
            }
        });

        // The day wheel only updates selectedDay; nothing below it depends on the day.
        dayWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                dayAdapter.setCurrentIndex(wheel.getCurrentItem());
                String currentText = (String) dayAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(currentText, dayAdapter);
                selectedDay = Integer.parseInt(currentText);
            }
        });
        dayWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) dayAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(currentText, dayAdapter);
            }
        });
    }
}
