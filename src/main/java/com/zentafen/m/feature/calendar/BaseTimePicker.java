/*
 * Keeps a pickup time and a drop-off time, each as date, hour and minute strings plus epoch
 * millis, and drives four wheel columns: pickup hour, pickup minute, drop-off hour and drop-off
 * minute. Each column's items are rebuilt from the calendar bean's bounds and the minute
 * granularity in LocalStorage. Callers run bindWheels to create the columns, setRange to load both
 * times and the same-day flags, and bindViews; init comes last, since it attaches listeners before
 * filling because WheelColumn.setupWheel can call its listener. Each later wheel event comes back
 * through WheelColumnListener to onColumnChanged, which stores the value, reparses the millis,
 * refills the columns whose bounds depend on it and rebuilds the summary in updateText. The
 * protected hooks with defaults near the end let a subclass change the offset, the base moment and
 * the texts.
 */
package com.zentafen.m.feature.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.andexert.calendarlistview.library.model.PickDropCalendarBean;
import com.zentafen.m.R;
import com.zentafen.m.feature.rentcar.RentCarTimeWheelLayout;
import com.zentafen.m.model.LocalStorage;
import com.zentafen.app.util.TimeUtils;
import com.calneno.common.util.NumberUtils;
import com.calneno.common.util.SpanUtils;
import com.calneno.common.util.TimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public abstract class BaseTimePicker {
    /**
     * Both sizes reach every DateWheelAdapter through WheelColumn.setupWheel.
     */
    private static final int DEFAULT_CURRENT_ITEM_SIZE = 15;
    private static final int DEFAULT_MAX_ITEM_SIZE = 15;
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";
    /**
     * Parses the "date hour:minute" strings built in onColumnChanged back to millis; the unpadded
     * date parts from setDateTime still parse because SimpleDateFormat ignores the letter count of
     * numeric fields when parsing.
     */
    protected final DateFormat dateFormat;
    protected final int currentItemSize = DEFAULT_CURRENT_ITEM_SIZE;
    protected final int maxItemSize = DEFAULT_MAX_ITEM_SIZE;
    /**
     * updateText and the same-day checks read these; they hold 1 until setRange runs.
     */
    public long pickupMillis = 1;
    public long dropOffMillis = 1;
    /**
     * Date is year-month-day without zero padding, while hour and minute are two digits, the same
     * form as the wheel items, so applyPickedValues can match them.
     */
    public String pickupDate;
    public String pickupHour;
    public String pickupMinute;
    public String dropOffDate;
    public String dropOffHour;
    public String dropOffMinute;
    protected final Context context;
    protected final PickDropCalendarBean calendarBean;
    protected WheelColumn pickupHourColumn;
    protected WheelColumn pickupMinuteColumn;
    protected WheelColumn dropOffHourColumn;
    protected WheelColumn dropOffMinuteColumn;
    protected TextView tipView;
    protected TextView pickupView;
    protected TextView dropOffView;
    protected TextView suggestView;
    /**
     * When false, updateText hides dropOffView and ends the summary with the drop-off placeholder
     * text instead of a time.
     */
    protected boolean dropOffEnabled;
    protected boolean sameDayRange;
    protected boolean pickupSameDay;
    protected boolean dropOffSameDay;
    protected boolean dropOffSameDayRange;
    /**
     * Set by WheelColumnListener when a scroll starts and cleared once onColumnChanged handles a
     * change; read through isChanged.
     */
    boolean changed;

    public BaseTimePicker(Context context, PickDropCalendarBean bean) {
        this.context = context;
        this.calendarBean = bean;
        dateFormat = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.CHINA);
    }

    /**
     * Seeds each column's selection from the stored strings before the first fill, so a fill keeps
     * those values wherever they are still in range.
     */
    private void applyPickedValues() {
        pickupHourColumn.selectedValue = pickupHour;
        pickupMinuteColumn.selectedValue = pickupMinute;
        dropOffHourColumn.selectedValue = dropOffHour;
        dropOffMinuteColumn.selectedValue = dropOffMinute;
        refreshAll();
    }

    /**
     * A selection missing from the current items counts as the first item, so a value dropped by a
     * refill lands on index 0.
     */
    private static int indexOfSelected(WheelColumn column) {
        int index = column.getSelectedIndex();
        return index == -1 ? 0 : index;
    }

    /**
     * Each minute fill reads the selected index of its hour column, so each hour column is filled
     * before its minutes.
     */
    private void refreshAll() {
        fillPickupHours();
        fillPickupMinutes();
        fillDropOffHours();
        fillDropOffMinutes();
    }

    /**
     * Stores the split time on the pickup side when pickupOrDropoff is true, otherwise on the
     * drop-off side.
     */
    protected void setDateTime(long time, boolean pickupOrDropoff) {
        long timeInMillis = TimeUtils.normalizeTime(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        // Calendar.MONTH counts from 0, hence the + 1.
        String date = String.format(Locale.ENGLISH, "%d-%d-%d",
                calendar.get(Calendar.YEAR),
                (calendar.get(Calendar.MONTH) + 1),
                calendar.get(Calendar.DAY_OF_MONTH));
        String hour = String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.HOUR_OF_DAY));
        String minute = String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.MINUTE));
        if (pickupOrDropoff) {
            pickupDate = date;
            pickupHour = hour;
            pickupMinute = minute;
            pickupMillis = calendar.getTimeInMillis();
        } else {
            dropOffDate = date;
            dropOffHour = hour;
            dropOffMinute = minute;
            dropOffMillis = calendar.getTimeInMillis();
        }
    }

    /**
     * The listeners must exist before applyPickedValues: if a stored value is out of range,
     * setupWheel calls the listener's onChanged.
     */
    public void init() {
        pickupHourColumn.setListener(new WheelColumnListener(this, pickupHourColumn, true));
        pickupMinuteColumn.setListener(new WheelColumnListener(this, pickupMinuteColumn, true));

        dropOffHourColumn.setListener(new WheelColumnListener(this, dropOffHourColumn, false));
        dropOffMinuteColumn.setListener(new WheelColumnListener(this, dropOffMinuteColumn, false));

        applyPickedValues();
        updateText();
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Reads the hour before ':' in an "HH:mm" bound, so "09:30" gives 9. Empty text, no colon, a
     * leading colon or an unparsable part gives -1, which the fill methods treat as no bound.
     */
    private static int parseHour(String time) {
        if (!TextUtils.isEmpty(time)) {
            int index = time.indexOf(':');
            if (index > 0) {
                return NumberUtils.parseInt(time.substring(0, index), -1);
            }
        }
        return -1;
    }

    /**
     * Reads the minutes after ':' and rounds them down to the granularity, so "18:40" with
     * granularity 15 gives 40 - 10 = 30. It returns -1 when nothing follows the colon or the part
     * fails to parse.
     */
    private static int parseMinute(String time) {
        if (!TextUtils.isEmpty(time)) {
            int index = time.indexOf(':') + 1;
            if (index > 0 && index < time.length()) {
                int min = NumberUtils.parseInt(time.substring(index), -1);
                if (min > -1) {
                    int granularity = LocalStorage.getInstance().granularityOfRentCarMinute;
                    return min - min % granularity;
                }
            }
        }
        return -1;
    }

    /**
     * tipView and suggestView are found among the siblings of the two given views; updateText
     * later writes the two-line summary into pickupText and the calendar hint into dropoffText.
     */
    public void bindViews(TextView pickupText, TextView dropoffText) {
        final ViewParent parent = pickupText.getParent();
        if (parent instanceof ViewGroup) {
            this.tipView = ((ViewGroup) parent).findViewById(R.id.leftPickupDateTv);
        }
        this.pickupView = pickupText;
        final ViewParent dropoffParent = dropoffText.getParent();
        if (dropoffParent instanceof ViewGroup) {
            suggestView = ((ViewGroup) dropoffParent).findViewById(R.id.suggestIv);
            suggestView.setText(new SpanUtils()
                    .appendImage(R.drawable.ic_calendar_suggest2, 0)
                    .append("租")
                    .create());
        }
        this.dropOffView = dropoffText;
    }

    /**
     * Derives the bounds the fill methods use. pickupSameDay bounds pickup from below by the
     * calendar start. dropOffSameDay bounds it from above by getBaseMillis. sameDayRange starts
     * drop-off at pickup plus getOffsetHours. dropOffSameDayRange bounds drop-off by the calendar
     * end.
     */
    public void setRange(long pickupMillis, long dropOffMillis, boolean dropOffEnabled) {
        this.dropOffEnabled = dropOffEnabled;
        setDateTime(pickupMillis, true);
        setDateTime(dropOffMillis, false);
        // These checks must follow setDateTime, because they compare the millis it has just
        // stored.
        pickupSameDay = TimeUtil.isSameDay(calendarBean.getStartTime(), this.pickupMillis);
        dropOffSameDay = TimeUtil.isSameDay(getBaseMillis(), this.pickupMillis);
        //取还车同一天
        sameDayRange = TimeUtil.isSameDay(this.pickupMillis, this.dropOffMillis);
        dropOffSameDayRange = TimeUtil.isSameDay(calendarBean.getEndTime(), this.dropOffMillis);
    }

    /**
     * init and every fill method use these four columns without a null check.
     */
    public void bindWheels(RentCarTimeWheelLayout carTimeWheelLayout, RentCarTimeWheelLayout returnCarTimeWheelLayout) {
        pickupHourColumn = new WheelColumn(context, this,
                carTimeWheelLayout.getHourWheelView());
        pickupMinuteColumn = new WheelColumn(context, this, carTimeWheelLayout.getMinuteWheelView());

        dropOffHourColumn = new WheelColumn(context, this, returnCarTimeWheelLayout.getHourWheelView());
        dropOffMinuteColumn = new WheelColumn(context, this, returnCarTimeWheelLayout.getMinuteWheelView());
    }

    /**
     * Returns false only when the event is ignored because the column's wheel is still scrolling;
     * WheelColumnListener calls again from onScrollingFinished.
     */
    boolean onColumnChanged(WheelColumn column, boolean pickupOrDropoff) {
        // Ignore changes while scrolling
        if (column.listener.scrolling) {
            return false;
        }
        //更新选择时间
        try {
            if (pickupOrDropoff) {
                if (column == pickupHourColumn) {
                    this.pickupHour = column.selectedValue;
                    // Minutes are refilled when the new hour is the first or last item, where
                    // minute bounds apply, or when the minute column is not full because the
                    // previous hour was bounded; with granularity 15 a full column has 60 / 15 = 4
                    // items.
                    if (indexOfSelected(column) == 0
                            || indexOfSelected(column) == column.items.size() - 1
                            || pickupMinuteColumn.items.size() != (60 / LocalStorage.getInstance().granularityOfRentCarMinute)) {
                        fillPickupMinutes();
                    }
                } else if (column == pickupMinuteColumn) {
                    this.pickupMinute = column.selectedValue;
                }
                String time = String.format(Locale.ENGLISH, "%s:%s", this.pickupHour, this.pickupMinute);
                // A parse failure is caught below and leaves the previous pickupMillis.
                pickupMillis = dateFormat.parse(String.format(Locale.ENGLISH, "%s %s", this.pickupDate, time)).getTime();
                // With both times on one day the drop-off lower bound follows the pickup time, so
                // pickup changes cascade to the drop-off columns.
                if (sameDayRange) {
                    if (column == pickupHourColumn) {
                        // fillDropOffHours returns true when the selected drop-off hour moved to
                        // another index. Only when it stayed at the same index are the drop-off
                        // minutes refilled here, since their lower bound can still have moved with
                        // the pickup.
                        if (!fillDropOffHours()) {
                            fillDropOffMinutes();
                        }
                    } else if (column == pickupMinuteColumn) {
                        // Only the drop-off hour equal to pickup hour plus the offset has minutes
                        // bounded by the pickup, e.g. pickup 10 with offset 0 and drop-off 10.
                        if (NumberUtils.parseInt(dropOffHour) == NumberUtils.parseInt(pickupHour) + getOffsetHours()) {
                            fillDropOffMinutes();
                        }
                    }
                }
            } else {
                if (column == dropOffHourColumn) {
                    this.dropOffHour = column.selectedValue;
                    if (indexOfSelected(column) == 0
                            || indexOfSelected(column) == column.items.size() - 1
                            || dropOffMinuteColumn.items.size() != (60 / LocalStorage.getInstance().granularityOfRentCarMinute)) {
                        fillDropOffMinutes();
                    }
                } else if (column == dropOffMinuteColumn) {
                    this.dropOffMinute = column.selectedValue;
                }
                String time = String.format(Locale.ENGLISH, "%s:%s", this.dropOffHour, this.dropOffMinute);
                dropOffMillis = dateFormat.parse(String.format(Locale.ENGLISH, "%s %s", this.dropOffDate, time)).getTime();
            }
        } catch (Exception e) {
            // Errors are only logged, and updateText still runs with the previous millis.
            e.printStackTrace();
        }
        updateText();
        // Clears the flag raised by onScrollingStarted, so isChanged stays true from a scroll
        // start until its change is handled.
        this.changed = false;
        return true;
    }

    /**
     * Range 0..23, narrowed by the flags from setRange and then by the hours parsed from
     * calendarBean.getPickUpMinHour() and getPickUpMaxHour(). If the start passes the end, the list
     * is empty and indexOfSelected returns 0.
     */
    private void fillPickupHours() {
        pickupHourColumn.items.clear();

        int minHour = 0;
        int maxHour = 23;
        // At most one day bound applies: the start hour when pickup is on the calendar start day,
        // otherwise the hour of getBaseMillis when pickup falls on that day.
        if (pickupSameDay) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(calendarBean.getStartTime());
            minHour = calendar.get(Calendar.HOUR_OF_DAY);
        } else if (dropOffSameDay) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getBaseMillis());
            maxHour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        // A -1 result never exceeds minHour, so a missing minimum changes nothing.
        int hour = parseHour(calendarBean.getPickUpMinHour());
        if (hour > minHour) {
            minHour = hour;
        }
        hour = parseHour(calendarBean.getPickUpMaxHour());
        if (hour > -1 && hour < maxHour) {
            maxHour = hour;
        }
        // maxHour is inclusive: a start at 14:20 on the pickup day with a bean maximum of "20:00"
        // gives hours 14 through 20, seven items.
        for (int h = minHour; h < maxHour + 1; h++) {
            pickupHourColumn.items.add(String.format(Locale.ENGLISH, "%02d", h));
        }
        // A stale selectedValue shows index 0, and setupWheel then reports the change through the
        // listener.
        pickupHourColumn.setupWheel(indexOfSelected(pickupHourColumn));
    }

    /**
     * Minutes run from minMinute in granularity steps below the exclusive maxMinute, and only the
     * first and last hours of the list get bounds.
     */
    private void fillPickupMinutes() {
        pickupMinuteColumn.items.clear();
        int granularity = LocalStorage.getInstance().granularityOfRentCarMinute;
        int minMinute = 0;
        int maxMinute = 60;
        int hourIndex = indexOfSelected(pickupHourColumn);

        if (pickupSameDay) {
            if (hourIndex == 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(calendarBean.getStartTime());
                minMinute = calendar.get(Calendar.MINUTE);
            }
        } else if (dropOffSameDay) {
            if (hourIndex == pickupHourColumn.items.size() - 1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(getBaseMillis());
                // Adding one step keeps the base minute itself selectable: base minute 30 with
                // granularity 15 gives maxMinute 45 and items up to 30.
                maxMinute = calendar.get(Calendar.MINUTE) + granularity;
            }
        }

        if (hourIndex == 0) {
            int m = parseMinute(calendarBean.getPickUpMinHour());
            if (m > minMinute) {
                minMinute = m;
            }
        }
        if (hourIndex == pickupHourColumn.items.size() - 1) {
            int m = parseMinute(calendarBean.getPickUpMaxHour());
            if (m > -1) {
                m += granularity;
                if (m < maxMinute) {
                    maxMinute = m;
                }
            }
        }
        // When minMinute reaches maxMinute the column is left empty.
        for (int minute = minMinute; minute < maxMinute; minute += granularity) {
            pickupMinuteColumn.items.add(String.format(Locale.ENGLISH, "%02d", minute));
        }
        pickupMinuteColumn.setupWheel(indexOfSelected(pickupMinuteColumn));
    }

    /**
     * onColumnChanged uses the returned flag, whether the selected index differs from before the
     * rebuild, to decide if it must refill the drop-off minutes itself.
     */
    private boolean fillDropOffHours() {
        // Read before clearing, because the index is looked up in the current items.
        int prior = indexOfSelected(dropOffHourColumn);
        dropOffHourColumn.items.clear();
        int minHour = 0;
        int maxHour = 23;
        if (sameDayRange) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(pickupMillis);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.add(Calendar.HOUR_OF_DAY, getOffsetHours());
            // An offset that crosses midnight leaves only the last hour. Pickup 22:00 with a
            // 4-hour offset lands on the next day, so minHour is 23; pickup 10:00 with the same
            // offset gives 14.
            if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
                minHour = 23;
            } else {
                minHour = calendar.get(Calendar.HOUR_OF_DAY);
            }
        }
        // Not an else branch: a same-day range that is also the calendar end day gets both bounds.
        if (dropOffSameDayRange) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(calendarBean.getEndTime());
            maxHour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        int hour = parseHour(calendarBean.getDropOffMinHour());
        if (hour > minHour) {
            minHour = hour;
        }
        hour = parseHour(calendarBean.getDropOffMaxHour());
        if (hour > -1 && hour < maxHour) {
            maxHour = hour;
        }
        for (int h = minHour; h < maxHour + 1; h++) {
            dropOffHourColumn.items.add(String.format(Locale.ENGLISH, "%02d", h));
        }
        int itemIndex = indexOfSelected(dropOffHourColumn);
        dropOffHourColumn.setupWheel(itemIndex);
        return (itemIndex != prior);
    }

    private void fillDropOffMinutes() {
        dropOffMinuteColumn.items.clear();
        int granularity = LocalStorage.getInstance().granularityOfRentCarMinute;
        int minMinute = 0;
        int maxMinute = 60;
        int hourIndex = indexOfSelected(dropOffHourColumn);
        // The first hour after the offset pickup starts at the pickup minute. If the offset
        // crossed midnight only the last slot remains, e.g. 60 - 15 = 45.
        if (sameDayRange && hourIndex == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(pickupMillis);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.add(Calendar.HOUR_OF_DAY, getOffsetHours());
            if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
                minMinute = 60 - granularity;
            } else {
                minMinute = calendar.get(Calendar.MINUTE);
            }
        }
        if (dropOffSameDayRange) {
            if (hourIndex == dropOffHourColumn.items.size() - 1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(calendarBean.getEndTime());
                // As in fillPickupMinutes, the end minute plus one step keeps the end minute
                // itself selectable.
                maxMinute = calendar.get(Calendar.MINUTE) + granularity;
            }
        }
        if (hourIndex == 0) {
            int m = parseMinute(calendarBean.getDropOffMinHour());
            if (m > minMinute) {
                minMinute = m;
            }
        }
        if (hourIndex == dropOffHourColumn.items.size() - 1) {
            int m = parseMinute(calendarBean.getDropOffMaxHour());
            if (m > -1) {
                m += granularity;
                if (m < maxMinute) {
                    maxMinute = m;
                }
            }
        }
        for (int minute = minMinute; minute < maxMinute; minute += granularity) {
            dropOffMinuteColumn.items.add(String.format(Locale.ENGLISH, "%02d", minute));
        }
        dropOffMinuteColumn.setupWheel(indexOfSelected(dropOffMinuteColumn));
    }

    /**
     * Hours from pickup to the earliest drop-off on a same-day range; the base class adds none.
     */
    protected int getOffsetHours() {
        return 0;
    }

    /**
     * The day and hour of this moment bound the pickup wheels from above when pickup falls on that
     * day.
     */
    protected long getBaseMillis() {
        return calendarBean.getEndTime();
    }

    /**
     * Shown in dropOffView by updateText; null when there is no calendar bean.
     */
    protected CharSequence getCalendarText() {
        return calendarBean == null ? null : calendarBean.getHint();
    }

    /**
     * Put in parentheses after both summary labels unless empty.
     */
    protected CharSequence getPlaceholder() {
        return context.getString(R.string.calendar_car_time_3);
    }

    /**
     * When not empty, updateText appends this after the drop-off time behind the
     * calendar_car_time_5 text.
     */
    protected CharSequence getExtraHint() {
        return null;
    }

    protected void updateText() {
        // Returns early until bindViews has run.
        if (dropOffView == null) {
            return;
        }
        CharSequence text = getCalendarText();
        dropOffView.setText(text);
        // An empty hint keeps the view's space with INVISIBLE, while a disabled drop-off removes
        // it with GONE.
        int visibility = dropOffEnabled ? TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE : View.GONE;
        dropOffView.setVisibility(visibility);
        if (suggestView != null) {
            suggestView.setVisibility(dropOffView.getVisibility());
        }
        CharSequence color = getPlaceholder();
        String pattern;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(pickupMillis);
        int pickupYear = calendar.get(Calendar.YEAR);
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dropOffMillis);
        int dropoffYear = calendar.get(Calendar.YEAR);
        // The year appears only when pickup and drop-off fall in different years.
        if (pickupYear == dropoffYear) {
            pattern = "MM月dd日 HH:mm";
        } else {
            pattern = "yyyy年MM月dd日 HH:mm";
        }
        StringBuilder builder = new StringBuilder(context.getString(R.string.calendar_car_time_1));
        // dropoffText starts as the builder itself, so every later append shows up in it; it is
        // replaced by a styled span only when drop-off is disabled.
        CharSequence dropoffText = builder;
        if (!TextUtils.isEmpty(color)) {
            builder.append('(');
            builder.append(color);
            builder.append(')');
        }
        builder.append(": ");
        builder.append(TimeUtil.format(pickupMillis, pattern));
        int days = TimeUtil.daysBetween(TimeUtil.currentTimeMillis(), pickupMillis);
        // A pickup 12 days away passes "12" to calendar_car_time_6; the notice goes to tipView
        // when bound, otherwise inline after the pickup time.
        if (days > 10) {
            if (tipView != null) {
                tipView.setText(context.getString(R.string.calendar_car_time_4) + context.getString(R.string.calendar_car_time_6, String.valueOf(days)));
                tipView.setVisibility(View.VISIBLE);
            } else {
                builder.append(' ');
                builder.append('(');
                builder.append(context.getString(R.string.calendar_car_time_4));
                builder.append(context.getString(R.string.calendar_car_time_6, String.valueOf(days)));
                builder.append(')');
            }
        } else if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
        builder.append('\n');
        builder.append(context.getString(R.string.calendar_car_time_2));
        if (!TextUtils.isEmpty(color)) {
            builder.append('(');
            builder.append(color);
            builder.append(')');
        }
        builder.append(": ");
        if (dropOffEnabled) {
            builder.append(TimeUtil.format(dropOffMillis, pattern));
            CharSequence extra = getExtraHint();
            if (!TextUtils.isEmpty(extra)) {
                builder.append(' ');
                builder.append('(');
                builder.append(context.getString(R.string.calendar_car_time_5));
                builder.append(extra);
                builder.append(')');
            }
        } else {
            // The second line ends with the calendar_car_dropOff_data text instead of a time, with
            // a gray foreground color set through SpanUtils.
            dropoffText = new SpanUtils()
                    .append(dropoffText)
                    .append(context.getString(R.string.calendar_car_dropOff_data))
                    .setForegroundColor(ContextCompat.getColor(context, R.color.zzc_gray_9ea1b0))
                    .create();
        }
        pickupView.setText("");
        // Auto-size runs uniformly from 6 to 11 in steps of 1; unit 1 is
        // TypedValue.COMPLEX_UNIT_DIP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(pickupView, 6, 11, 1, 1);
        pickupView.setText(dropoffText);
    }

    /**
     * Gives the item matching the selected text full alpha and dims the rest to 0.3, as
     * DateWheelAdapter.configureTextView does; every item keeps 15dip.
     */
    void highlightSelected(CharSequence selected, DateWheelAdapter adapter) {
        ArrayList<View> views = adapter.getItemViews();
        int size = views.size();
        for (int i = 0; i < size; i++) {
            TextView textView = (TextView) views.get(i);
            if (TextUtils.equals(selected, textView.getText())) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                textView.setAlpha(1f);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                textView.setAlpha(0.3f);
            }
        }
    }
}
