/*
 * Shows a date, hour and minute wheel picker whose date column lists each calendar day from
 * minTime through maxTime. Callers set the range and the preferred time through setTimeRange or
 * the setters before the dialog is created. onCreate then runs normalizeRange to default and clamp
 * those values, builds the date list, and positions the date wheel on the day of selectedTime. The
 * hour and minute wheels use fixed lists starting at 10:30 and are not tied to the range. Change
 * listeners keep the three selected strings in step with the wheels, and confirm passes those
 * display strings to the callback.
 */
package com.zentafen.m.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.m.view.customWheelView.adaters.AbstractWheelAdapter;
import com.zentafen.m.view.customWheelView.views.OnWheelChangedListener;
import com.zentafen.m.view.customWheelView.views.OnWheelScrollListener;
import com.zentafen.m.view.customWheelView.views.WheelView;
import com.calneno.common.util.TimeUtil;
import com.zentafen.app.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 内部日期选择滚轮
 * 提供的方法:
 * 1. setOnTimeSelectedListener 确认回调
 */
public class TakingCarTimeDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private WheelView hourWheel, minuteWheel, dateWheel;
    private View rootView, childRootView;
    private TextView confirmView, cancelView;

    /**
     * 日期列表
     */
    private ArrayList<String> dates = new ArrayList<>();
    /**
     * Each list holds its cycle repeated 10 times and is appended to without clearing, so each
     * fill method must run only once.
     */
    private ArrayList<String> hours = new ArrayList<>();
    private ArrayList<String> minutes = new ArrayList<>();
    private TimeWheelAdapter dateAdapter, hourAdapter, minuteAdapter;
    /**
     * Display strings of the current choice, handed as-is to onTimeSelected.
     */
    private String selectedDate, selectedHour, selectedMinute;
    private int selectedTextSize = 22, normalTextSize = 14;
    /**
     * 所有时间采用毫秒
     */
    private long selectedTime = 1, minTime = 1, maxTime = 1, dayCount = 365;
    private OnTimeSelectedListener onTimeSelectedListener;
    private OnCancelListener onCancelListener;

    public TakingCarTimeDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected int getDialogWidth() {
        return (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
    }

    @Override
    protected View createContentView(ViewGroup parent) {
        return View.inflate(getContext(), R.layout.dialog_pick_taking_car_time, null);
    }

    /**
     * 格式化日期
     */
    public String formatDate(Calendar calendar) {
        // Produces "month月day日 weekday" with a 1-based month: a Tuesday, 5 March, gives "3月5日 周二".
        return (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 " + indexToWeek(calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Returns selectedTime as normalizeRange left it; scrolling the wheels changes only the
     * strings, not this value.
     */
    public long getSelectedTime() {
        return selectedTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    /**
     * 从最小时间起逐日生成日期列表
     */
    private void fillDates() {
        // Uses the default time zone; selectedDate first takes minTime's day, and onCreate later
        // replaces it with the wheel's actual item.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(minTime);
        selectedDate = formatDate(calendar) + "";
        // Adds one entry per day by advancing the calendar, so dayCount entries end on maxTime's
        // day.
        for (int i = 0; i < dayCount; i++) {
            dates.add(formatDate(calendar) + "");
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void fillHours() {
        // "10" matches index 10 that onCreate selects, which in the first cycle is hour "10".
        selectedHour = "10";
        // 10 × 24 = 240 zero-padded entries, for example "07" and "13".
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 24; j++) {
                if (j < 10) {
                    hours.add("0" + j);
                } else {
                    hours.add(j + "");
                }
            }
        }
    }

    private void fillMinutes() {
        // "30" matches index 2 that onCreate selects; the list has 10 × 4 = 40 entries.
        selectedMinute = "30";
        for (int i = 0; i < 10; i++) {
            minutes.add("00");
            minutes.add("15");
            minutes.add("30");
            minutes.add("45");
        }
    }

    /**
     * Follows Calendar.DAY_OF_WEEK numbering, 1 = Sunday through 7 = Saturday; any other value
     * gives "".
     */
    public static String indexToWeek(int index) {
        String results = "";
        switch (index) {

            case 1:
                results = "周日";
                break;
            case 2:
                results = "周一";
                break;
            case 3:
                results = "周二";
                break;
            case 4:
                results = "周三";
                break;
            case 5:
                results = "周四";
                break;
            case 6:
                results = "周五";
                break;
            case 7:
                results = "周六";
                break;
            default:
                break;
        }
        return results;
    }

    /**
     * The inverse of indexToWeek, giving -1 for an unknown label; because it switches on a String,
     * a null argument throws NullPointerException.
     */
    public static int weekToIndex(String week) {
        int index = -1;
        switch (week) {

            case "周日":
                index = 1;
                break;
            case "周一":
                index = 2;
                break;
            case "周二":
                index = 3;
                break;
            case "周三":
                index = 4;
                break;
            case "周四":
                index = 5;
                break;
            case "周五":
                index = 6;
                break;
            case "周六":
                index = 7;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * 规范一下最值的设定
     */
    private void normalizeRange() {
        // 1 means the caller never set a minimum, so the range starts now.
        if (minTime == 1) {
            minTime = System.currentTimeMillis();
        }
        // This also catches an unset maxTime of 1, giving a range one year long from minTime.
        if (maxTime <= minTime) {
            Calendar delay = Calendar.getInstance();
            delay.setTimeInMillis(minTime);
            delay.add(Calendar.DATE, 365);
            maxTime = delay.getTimeInMillis();
        }
        // Calendar days from minTime's day to maxTime's day, both included.
        dayCount = calendarDaysBetween(minTime, maxTime) + 1;
        // An unset selectedTime (1) falls below minTime whenever minTime defaulted to now, so it
        // is replaced by now, moved inside the range.
        if (selectedTime < minTime || selectedTime > maxTime) {
            if (System.currentTimeMillis() < minTime) {
                //当前时间早于最小时间
                selectedTime = minTime;
            } else if (System.currentTimeMillis() > maxTime) {
                //当前时间晚于最大时间
                selectedTime = maxTime;
            } else {
                //当前时间
                selectedTime = TimeUtil.currentTimeMillis();
            }
        }
    }

    private static int calendarDaysBetween(long from, long to) {
        // Rounds to the nearest whole day, so a gap between day starts that is not exactly 24
        // hours per day, such as 23 hours, still counts as 1.
        return (int) Math.round((TimeUtils.startOfDay(to) - TimeUtils.startOfDay(from)) / (1000d * 60 * 60 * 24));
    }

    public interface OnTimeSelectedListener {
        void onTimeSelected(String date, String hour, String minute);
    }

    public void setOnTimeSelectedListener(OnTimeSelectedListener callback) {
        this.onTimeSelectedListener = callback;
    }

    public interface OnCancelListener {
        void onCancel(View v);
    }

    public void setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
    }

    public long getMinTime() {
        return minTime;
    }

    /**
     * The setters store raw values; they are checked only when normalizeRange runs in onCreate.
     */
    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public void setSelectedTime(long selectedTime) {
        this.selectedTime = selectedTime;
    }

    /**
     * 设置时间限制
     *
     * @param minTime      最小可以选择的时间
     * @param maxTime      最大可以选择的时间
     * @param selectedTime 期望展示的时间
     */
    public void setTimeRange(long minTime, long maxTime, long selectedTime) {
        // Must be called before the dialog is created to affect the wheels.
        setMinTime(minTime);
        setMaxTime(maxTime);
        setSelectedTime(selectedTime);
    }

    public void highlightSelected(String text, TimeWheelAdapter adapter) {
        ArrayList<View> itemViews = adapter.getItemViews();
        final int count = itemViews.size();
        for (int i = 0; i < count; i++) {
            TextView textView = (TextView) itemViews.get(i);
            // TextUtils.equals also accepts a null text without throwing.
            if (TextUtils.equals(text, textView.getText().toString())) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedTextSize);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);
            }
        }

    }

    /**
     * Shows a String list in item_pick_wheelview rows, with the text in R.id.tempValue.
     */
    private class TimeWheelAdapter extends AbstractWheelAdapter {
        ArrayList<String> items;

        protected TimeWheelAdapter(Context context, ArrayList<String> items, int currentItem, int selectedTextSize, int normalTextSize) {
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
            // Returns "" outside the list, so the selected strings are never null after a wheel
            // change.
            return (index >= 0 && index < getItemsCount()) ? items.get(index) + "" : "";
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            if (null == onCancelListener) {
                dismiss();
            } else {
                onCancelListener.onCancel(v);
            }
        } else if (id == R.id.confirm_btn) {
            if (null == onTimeSelectedListener) {
                dismiss();
            } else {
                onTimeSelectedListener.onTimeSelected(selectedDate, selectedHour, selectedMinute);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateWheel = (WheelView) findViewById(R.id.date_wv);
        hourWheel = (WheelView) findViewById(R.id.hour_wv);
        minuteWheel = (WheelView) findViewById(R.id.minute_wv);

        rootView = findViewById(R.id.root_view);
        childRootView = findViewById(R.id.child_root_view);
        confirmView = (TextView) findViewById(R.id.confirm_btn);
        cancelView = (TextView) findViewById(R.id.cancel_btn);

        rootView.setOnClickListener(this);
        childRootView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // Must run before fillDates, which reads the normalized minTime and dayCount.
        normalizeRange();
        fillDates();
        // Calendar days from minTime's day to selectedTime's day. For example, the next morning
        // gives index 1.
        int preSelectDate = calendarDaysBetween(minTime, selectedTime);

        // selectedTime was clamped into [minTime, maxTime], so preSelectDate lies within
        // 0..dayCount-1.
        dateAdapter = new TimeWheelAdapter(context, dates,
                preSelectDate, selectedTextSize, normalTextSize);
        dateWheel.setVisibleItems(5);
        dateWheel.setViewAdapter(dateAdapter);
        dateWheel.setCurrentItem(preSelectDate);
        // Read back from the wheel so that selectedDate matches the item actually shown.
        selectedDate = (String) dateAdapter.getItemText(dateWheel.getCurrentItem());

        fillHours();

        // Index 10 is "10" in the first 24-hour cycle, matching selectedHour.
        hourAdapter = new TimeWheelAdapter(context, hours,
                10, selectedTextSize, normalTextSize);
        hourWheel.setVisibleItems(5);
        hourWheel.setViewAdapter(hourAdapter);
        hourWheel.setCurrentItem(10);

        fillMinutes();

        // Index 2 is "30", matching selectedMinute.
        minuteAdapter = new TimeWheelAdapter(context, minutes,
                2, selectedTextSize, normalTextSize);
        minuteWheel.setVisibleItems(5);
        minuteWheel.setViewAdapter(minuteAdapter);
        minuteWheel.setCurrentItem(2);

        // Only the date string changes here; the hour and minute wheels are independent of the
        // chosen day.
        dateWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedDate = (String) dateAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(selectedDate, dateAdapter);
            }
        });
        dateWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) dateAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(currentText, dateAdapter);
            }
        });

        // The same pattern applies to hours: store the text, then resize the visible items.
        hourWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedHour = (String) hourAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(selectedHour, hourAdapter);
            }
        });
        hourWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) hourAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(currentText, hourAdapter);
            }
        });

        minuteWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                selectedMinute = (String) minuteAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(selectedMinute, minuteAdapter);
            }
        });
        minuteWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) minuteAdapter.getItemText(wheel.getCurrentItem());
                highlightSelected(currentText, minuteAdapter);
            }
        });
    }
}
