/*
 * Drives wheel columns for choosing a rental's pick-up and drop-off date, hour and minute within
 * the limits of a RentCarTimeRange, and mirrors the choice into text views and a listener. Callers
 * bind wheels and views, pass the range to setRentInfo, then call init, which builds the day
 * lists, attaches a WheelChangeListener to each column and applies the current selection. A wheel
 * change syncs the column's selectedText and rewrites the date text view. onColumnChanged then
 * parses that text back into pickUpTime or dropOffTime, rebuilds the hour and minute items when
 * the day reaches or leaves a boundary, and refreshes the duration. pickUpMode decides which
 * columns are active; without drop-off hour and minute wheels, the pick-up ones are shared.
 */
package com.zentafen.m.feature.rentcar;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.m.model.LocalStorage;
import com.zentafen.app.util.TimeUtils;
import com.zentafen.m.view.customWheelView.adaters.AbstractWheelAdapter;
import com.zentafen.m.view.customWheelView.views.OnWheelChangedListener;
import com.zentafen.m.view.customWheelView.views.OnWheelScrollListener;
import com.zentafen.m.view.customWheelView.views.WheelView;
import com.calneno.common.util.NumberUtils;
import com.calneno.common.util.TimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 租车取车、还车时间的滚轮选择器
 */
class RentCarTimePicker {

    /**
     * Days added to the pick-up time when drop-off is too early and no default hour count is
     * configured.
     */
    private static final int    DEFAULT_RENT_DAYS           = 7;
    private static final String DATE_WEEKDAY_FORMAT         = "yyyy年M月d日 EEE";
    /**
     * Day text in this form is joined straight to the hour in updateDateTimeText, so the trailing
     * space is what separates them to match DATE_TIME_FORMAT.
     */
    private static final String DATE_FORMAT                 = "yyyy年M月d日 "; //不要删除空格
    private static final String DATE_TIME_FORMAT            = "yyyy年M月d日 HH:mm";
    /**
     * Default for dateTimeFormat; the text views are written and later parsed back with that same
     * pattern.
     */
    private static final String DEFAULT_DATE_TIME_FORMAT    = "yyyy-MM-dd HH:mm";
    private static final int    VISIBLE_ITEM_COUNT          = 5;
    private static final int DEFAULT_SELECTED_TEXT_SIZE     = 22;
    private static final int DEFAULT_NORMAL_TEXT_SIZE       = 14;

    private final Context context;
    RentCarTimeRange                rentInfo;
    RentCarTimePicker.WheelColumn   pickUpDayColumn;
    RentCarTimePicker.WheelColumn   dropOffDayColumn;
    RentCarTimePicker.WheelColumn   pickUpHourColumn;
    RentCarTimePicker.WheelColumn   dropOffHourColumn;
    RentCarTimePicker.WheelColumn   pickUpMinuteColumn;
    RentCarTimePicker.WheelColumn   dropOffMinuteColumn;

    /**
     * True while onColumnChanged runs; switchToDropOff and switchToPickUp refuse to change mode
     * while it is set.
     */
    boolean updating;
    /**
     * Chooses which side's day column is active, and also which hour and minute columns, where
     * separate drop-off wheels exist.
     */
    boolean pickUpMode = true;

    private String dateTimeFormat = DEFAULT_DATE_TIME_FORMAT;
    /**
     * Text size in dp for the highlighted wheel item, handed to each DayWheelAdapter and used by
     * highlightSelectedItem; setTextSizes overrides it.
     */
    private int minPickUpMillis = DEFAULT_SELECTED_TEXT_SIZE;
    private int normalTextSize = DEFAULT_NORMAL_TEXT_SIZE;
    private OnRentInfoChangedListener changeListener;

    private TextView pickUpDateView;
    private TextView dropOffDateView;
    private TextView durationView;
    private TextView durationHintView;

    interface OnRentInfoChangedListener {
        void onRentInfoChanged(RentCarTimeRange info);
    }

    /**
     * 滚轮数据对象
     */
    static class WheelColumn {

        WheelView                   wheelView;
        DayWheelAdapter             adapter;
        /**
         * Text of the chosen item; findSelectedIndex looks it up in items by equality.
         */
        String                      selectedText;
        /**
         * Label that replaces today's entry in a day list; passed to the adapter in showColumn.
         */
        String                      defaultText;

        Context                     context;
        // 数据集
        ArrayList<String>           items = new ArrayList<>();
        // 监听器
        RentCarTimePicker.WheelChangeListener listener;
        RentCarTimePicker                     picker;

        WheelColumn(Context context, RentCarTimePicker picker, WheelView wheelView) {
            this.context = context;
            this.picker = picker;
            this.wheelView = wheelView;
        }

        /**
         * Returns -1 when selectedText is not among the current items, for example after a rebuild
         * has narrowed the range.
         */
        int findSelectedIndex() {
            return items.indexOf(selectedText);
        }

        /**
         * The old listener is removed from both the scrolling and the changing lists first, so a
         * column never reports twice.
         */
        void attachListener(RentCarTimePicker.WheelChangeListener listener) {
            if (this.listener != null) {
                wheelView.removeScrollingListener(this.listener);
                wheelView.removeChangingListener(this.listener);
            }
            this.listener = listener;
            wheelView.addScrollingListener(listener);
            wheelView.addChangingListener(listener);
        }

        void setDefaultText(String defaultText){
            this.defaultText = defaultText;
        }

        /**
         * Builds a fresh adapter over items on every call, so call it after the list is rebuilt.
         * The listener must already be attached. When selectedText matches nothing, onChanged is
         * invoked directly with old value -1, so selectedText and the text views resync to the
         * item now shown.
         */
        void showColumn(int indexItem) {
            adapter = new DayWheelAdapter(context, items, indexItem, picker.minPickUpMillis, picker.normalTextSize);
            adapter.setSelectedDateText(defaultText);
            wheelView.setVisibleItems(VISIBLE_ITEM_COUNT);
            wheelView.setViewAdapter(adapter);
            wheelView.setCurrentItem(indexItem);
            // 当前没有匹配的元素时，手动触发一次值改变回调
            final int selectedIndex = findSelectedIndex();
            if (selectedIndex == -1){
                listener.onChanged(wheelView, selectedIndex, indexItem);
            }
        }

    }

    /**
     * 滚轮的值改变监听和滚动监听
     */
    private static class WheelChangeListener implements OnWheelChangedListener, OnWheelScrollListener {

        /**
         * Set by onChanged and cleared when a scroll starts; tells onScrollingFinished whether
         * this scroll's change was already synced.
         */
        boolean changedByUser;
        // 滚轮是否处于滚动状态
        boolean scrolling;
        RentCarTimePicker picker;
        WheelColumn column;

        WheelChangeListener(RentCarTimePicker picker, WheelColumn column) {
            this.picker = picker;
            this.column = column;
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Syncs only if no onChanged fired during this scroll, so the same selection is not
            // processed twice.
            if (!changedByUser) {
                syncSelectedItem(wheel);
            }
            scrolling = false;
            // scrolling is cleared first so that onColumnChanged no longer returns early.
            picker.onColumnChanged(column);
        }

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            changedByUser = true;

            syncSelectedItem(wheel);
            // While a scroll is still running this returns early, because scrolling is true; the
            // real update happens in onScrollingFinished.
            picker.onColumnChanged(column);
        }

        @Override
        public void onScrollingStarted(WheelView wheel) {
            changedByUser = false;
            scrolling = true;
        }

        /**
         * 同步滚轮当前选中的数据
         */
        void syncSelectedItem(WheelView wheel) {
            int itemIndex = wheel.getCurrentItem();
            DayWheelAdapter adapter = column.adapter;
            adapter.setCurrentIndex(itemIndex);
            // getItemText must run before getDisplayDate, because it stores the display text of
            // the index it renders; this pairing makes selectedText the selected item's date part.
            picker.highlightSelectedItem(adapter.getItemText(itemIndex), adapter);
            column.selectedText = adapter.getDisplayDate();

            // updateDateTimeText reads selectedText from every active column, so it runs only
            // after that value is set.
            picker.updateDateTimeText();
        }
    }

    /**
     * 滚轮日期填充器
     */
    private static class DayWheelAdapter extends AbstractWheelAdapter {

        ArrayList<String> dayItems;
        /**
         * Overwritten on every getItemText call with the text before "周", or the whole item, so it
         * reflects the last index rendered.
         */
        private String pickUpDisplayText;
        private String selectedDateText;
        private String todayText;

        /**
         * 指定默认选中位置
         */
        DayWheelAdapter(Context context, ArrayList<String> dateItems, int selectedIndex, int minPickUpDp, int normalPickUpDp) {
            super(context, R.layout.item_pick_wheelview, 0, selectedIndex, minPickUpDp, normalPickUpDp);
            dayItems = dateItems;
            setItemTextResource(R.id.tempValue);
        }

        @Override
        public int getItemsCount() {
            // A null list counts as zero items.
            return dayItems == null ? 0 : dayItems.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // An out-of-range index yields an empty string instead of throwing.
            if (index < 0 || index >= dayItems.size()) {
                return "";
            }
            String str = dayItems.get(index);
            // For an item with "周", the part before it (such as "2016年1月21日 ") becomes the display
            // date. The label drops the year ("1月21日 周四"), except that today's item shows
            // selectedDateText instead.
            int end = str.indexOf("周");
            if (end != -1) {
                pickUpDisplayText = str.substring(0, end);
                int start = str.indexOf("年");
                if (start != -1) {
                    if (TextUtils.equals(str, todayText)) {
                        str = selectedDateText;
                    } else {
                        str = str.substring(start + 1);
                    }
                }
            } else {
                pickUpDisplayText = str;
            }
            return str;
        }

        String getDisplayDate() {
            return pickUpDisplayText;
        }

        void setSelectedDateText(String selectedDateText) {
            this.selectedDateText = selectedDateText;
            // todayText stays null when no replacement label is given, so no item matches and none
            // is swapped.
            this.todayText = TextUtils.isEmpty(selectedDateText) ? null : formatDayLabel(Calendar.getInstance());
        }

    }

    RentCarTimePicker(Context context) {
        this.context = context;
    }

    /**
     * 刷新分钟数据
     */
    private void refreshMinuteColumn() {
        // Minute items depend on the selected hour, so the hour column must already be built.
        buildMinuteItems();

        final WheelColumn minuteColumn = activeMinuteColumn();
        minuteColumn.showColumn(selectedMinuteIndex());
    }

    /**
     * 创建分钟数据项
     */
    private void buildMinuteItems() {
        final WheelColumn minuteColumn = activeMinuteColumn();
        minuteColumn.items.clear();

        // Collects a lower bound (minute) and an upper bound (maxMinute) from the day limits in
        // local time, narrows them with the configured hours, and then aligns both to the
        // granularity.
        int selectedHourIndex = selectedHourIndex();
        Calendar calendar = Calendar.getInstance();
        int granularity = LocalStorage.getInstance().granularityOfRentCarMinute;
        String minMinHour;
        String maxMinHour;
        int minute = 0;
        // The default upper bound is the last full step, e.g. 45 for a granularity of 15.
        int maxMinute = 60 - granularity;
        // step 1: init range.
        if (pickUpMode) {
            minMinHour = rentInfo.pickUpMinHour;
            maxMinHour = rentInfo.pickUpMaxHour;
            int currDateIndex = pickUpDayIndex();
            // 第一天且小时为第一项时，最小分钟取可选开始时间的分钟
            if (currDateIndex == 0 && selectedHourIndex == 0) {
                calendar.setTimeInMillis(rentInfo.minTime);
                minute = calendar.get(Calendar.MINUTE);
            } else if (currDateIndex == pickUpDayColumn.items.size() - 1  // 最后一天
                    && selectedHourIndex == activeHourColumn().items.size() - 1){ // 且小时为最后一项
                // The pick-up day list ends at minTime's time of day, since buildHourItems caps
                // the last day's hour there, so minTime's minute is normally the limit. maxTime's
                // minute applies only when pick-up falls on maxTime's day and its hour is not
                // below maxTime's hour minus the minimum rental hours.
                int diff;
                calendar.setTimeInMillis(rentInfo.pickUpTime);
                diff = calendar.get(Calendar.HOUR_OF_DAY);
                int minLength = TimeUtil.daysBetween(rentInfo.pickUpTime, rentInfo.maxTime);
                if(minLength == 0){
                    // 取车日期与可选结束时间同一天
                    calendar.setTimeInMillis(rentInfo.maxTime);
                    int min = calendar.get(Calendar.HOUR_OF_DAY);
                    if(diff <  min - NumberUtils.parseInt(rentInfo.pickUpAndDropOffMinHours)){
                        calendar.setTimeInMillis(rentInfo.minTime);
                        maxMinute = calendar.get(Calendar.MINUTE);
                    }else {
                        // 取可选结束时间的分钟
                        maxMinute = calendar.get(Calendar.MINUTE);
                    }
                } else{
                    calendar.setTimeInMillis(rentInfo.minTime);
                    maxMinute = calendar.get(Calendar.MINUTE);
                }
            }

        } else {
            minMinHour = rentInfo.dropOffMinHour;
            maxMinHour = rentInfo.dropOffMaxHour;
            // Drop-off days start at pick-up plus the minimum rental hours, so that moment bounds
            // the first hour of the first day.
            int currDateIndex = dropOffDayIndex();
            // 第一天且小时为第一项时，最小分钟取最早还车时间的分钟
            if (currDateIndex == 0 && selectedHourIndex == 0) {
                calendar.setTimeInMillis(earliestPickUpMillis());
                minute = calendar.get(Calendar.MINUTE);
            }

            // 最后一天且小时为最后一项
            if (currDateIndex == dropOffDayColumn.items.size() - 1 && selectedHourIndex == activeHourColumn().items.size() - 1) {
                // 租期等于最大租期时，最大分钟取取车时间的分钟
                int limitMaxDayWhenDropOff = NumberUtils.parseInt(rentInfo.pickUpAndDropOffMaxDays);
                if (limitMaxDayWhenDropOff > 0
                        && TimeUtil.daysBetween(rentInfo.pickUpTime, rentInfo.dropOffTime) == limitMaxDayWhenDropOff) {
                    calendar.setTimeInMillis(rentInfo.pickUpTime);
                    maxMinute = calendar.get(Calendar.MINUTE);
                }

                // 还车日期与可选结束时间同一天时，最大分钟不超过结束时间的分钟
                if (TimeUtil.daysBetween(rentInfo.dropOffTime, rentInfo.maxTime) == 0){
                    // This check runs after the maximum-days rule and can only lower maxMinute
                    // further.
                    calendar.setTimeInMillis(rentInfo.maxTime);
                    int tmp = calendar.get(Calendar.MINUTE);
                    if (maxMinute > tmp) {
                        maxMinute = tmp;
                    }
                }
            }
        }

        // 按GMT解析配置的营业时间
        TimeZone timezone = TimeZone.getTimeZone("GMT");
        // Configured hours are parsed as GMT "HH:mm" and read back in GMT, so the fields equal the
        // configured text. All local-time reads above must happen before this zone switch.
        calendar.setTimeZone(timezone);

        // step 2: corresponding to hour and update range.
        if (selectedHourIndex == 0) {
            // Only a positive parse result narrows the bound.
            long time = TimeUtil.parse(minMinHour, "HH:mm", timezone);
            if (time > 0){
                calendar.setTimeInMillis(time);
                int temp = calendar.get(Calendar.MINUTE);
                if (temp > minute) {
                    minute = temp;
                }
            }

        } else if (selectedHourIndex == activeHourColumn().items.size() - 1) {
            long time = TimeUtil.parse(maxMinHour, "HH:mm", timezone);
            if (time > 0){
                calendar.setTimeInMillis(time);
                int temp = calendar.get(Calendar.MINUTE);
                if (temp < maxMinute) {
                    maxMinute = temp;
                }
            }
        }

        // The start is rounded down. The end is rounded up to a step, but stepped back if that
        // reaches 60. With granularity 15: minute 7 gives 0; maxMinute 40 gives 45; maxMinute 50
        // gives 60, which is reduced to 45.
        int startMinute;
        int endMinute;
        // 按分钟粒度对齐
        if (minute % granularity != 0) {
            startMinute = minute - minute % granularity;
        } else {
            startMinute = minute;
        }


        if (maxMinute % granularity != 0) {
            endMinute = maxMinute + (granularity - maxMinute % granularity);
            endMinute = endMinute >= 60 ? endMinute - granularity : endMinute;
        } else {
            endMinute = maxMinute;
        }

        // step 3: create items of minute.
        for (int i = startMinute; i <= endMinute; i += granularity) {
            minuteColumn.items.add(String.format(Locale.ENGLISH, "%02d", i));
        }
    }

    /**
     * 刷新取车日期数据源
     */
    private void refreshPickUpColumns() {
        buildPickUpDays();

        // The pick-up text comes directly from rentInfo.pickUpTime, not from the wheels.
        updatePickUpText();
    }

    /**
     * 创建取车天数据
     */
    private void buildPickUpDays() {
        pickUpDayColumn.items.clear();

        // 天数范围
        int count = TimeUtil.daysBetween(rentInfo.minTime, rentInfo.maxTime);
        // count is a day difference and the loop adds count + 1 labels. If minTime and maxTime are
        // 9 days apart there are 10 labels; a positive limit of 3 leaves 4.
        int selectedSpaceLimit = NumberUtils.parseInt(rentInfo.pickUpMaxSelectedSpace);
        if (selectedSpaceLimit > 0 && selectedSpaceLimit < count) {
            count = selectedSpaceLimit;
        }

        // 格式化成中文日期，如'2016年1月21日 星期五'
        Calendar calendar = Calendar.getInstance();
        // The list starts at minTime, which is why pickUpDayIndex measures from minTime.
        calendar.setTimeInMillis(rentInfo.minTime);
        for (int i = 0; i <= count; i++) {
            String text = formatDayLabel(calendar);
            pickUpDayColumn.items.add(text);
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * 限制有效数据
     */
    private void checkDateLimit() {
        // A zero pickUpTime means no range was supplied, and init stops here with an exception.
        if (rentInfo.pickUpTime == 0) {
            throw new IllegalArgumentException("u should call setDateLimit() to set legal arguments");
        }

        adjustDropOffDate();
    }

    private boolean onColumnChanged(WheelColumn wheelColumn) {
        updating = true;
        // Nothing is parsed while the wheel still scrolls; onScrollingFinished calls this again
        // once it stops.
        if (wheelColumn.listener.scrolling) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        // The text view is the source here: updateDateTimeText wrote it with dateTimeFormat, and
        // it is parsed back with the same pattern.
        DateFormat df = new SimpleDateFormat(dateTimeFormat, Locale.CHINA);
        try {
            int oldDayIndex;
            int newDayIndex;
            int dayCount;
            if (pickUpMode) {
                oldDayIndex = pickUpDayIndex();
                String strDate = pickUpDateView.getText().toString();
                // Weekday text using "周" is rewritten to the "星期" form before parsing.
                if (strDate.contains("周")){
                    strDate = strDate.replace("周", "星期");
                }

                calendar.setTime(df.parse(strDate));

                // reset pick up time when it changed.
                rentInfo.pickUpTime = calendar.getTimeInMillis();
                // A new pick-up may leave drop-off below the minimum rental length or beyond the
                // maximum days, so drop-off is corrected and its text rewritten.
                adjustDropOffDate();
                newDayIndex = pickUpDayIndex();
                dayCount = pickUpDayColumn.items.size();
            } else {
                oldDayIndex = dropOffDayIndex();
                String strDate = dropOffDateView.getText().toString();
                if (strDate.contains("周")){
                    strDate = strDate.replace("周", "星期");
                }

                Date aDate = df.parse(strDate);
                long time = aDate.getTime();
                rentInfo.dropOffTime = time;

                newDayIndex = dropOffDayIndex();
                dayCount = dropOffDayColumn.items.size();
            }

            // Hour and minute limits differ only on the first and last day, so columns are rebuilt
            // when the day index moves onto or off either end. An hour change rebuilds the minutes
            // when the hour is first or last, or when the minute list is partial. Branch order
            // means a move that meets several conditions refreshes once.
            int lastDayIndex = dayCount - 1;
            if (newDayIndex == 0 && oldDayIndex != 0) {
                refreshColumnsAfterChange();
            } else if (newDayIndex != 0 && oldDayIndex == 0) {
                refreshColumnsAfterChange();
            } else if (wheelColumn == activeHourColumn()
                    && (selectedHourIndex() == 0 || selectedHourIndex() == wheelColumn.items.size() - 1
                    || activeMinuteColumn().items.size() != 60 / LocalStorage.getInstance().granularityOfRentCarMinute)) {
                refreshMinuteColumn();
            } else if (newDayIndex == lastDayIndex && oldDayIndex != lastDayIndex) {
                refreshColumnsAfterChange();
            } else if (newDayIndex != lastDayIndex && oldDayIndex == lastDayIndex) {
                refreshColumnsAfterChange();
            }
            updateSummary();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updating = false;
        return true;
    }

    /**
     * 刷新显示的取车或还车时间
     */
    private void updateDateTimeText() {
        String dateAndHour;

        if(pickUpMode){
            // The day text ends in a space, so joining gives e.g. "2016年1月21日 09:30". This is
            // parsed with DATE_TIME_FORMAT and reformatted; with the default format it shows
            // "2016-01-21 09:30". If parsing fails, the joined text is shown as is.
            dateAndHour = pickUpDayColumn.selectedText +
                    activeHourColumn().selectedText + ":" + activeMinuteColumn().selectedText;
            try {
                Date d = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.CHINA).parse(dateAndHour);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                dateAndHour = formatDate(calendar, dateTimeFormat);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.pickUpDateView.setText(dateAndHour);
        }else{
            dateAndHour = dropOffDayColumn.selectedText +
                    activeHourColumn().selectedText + ":" + activeMinuteColumn().selectedText;
            try {
                Date d = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.CHINA).parse(dateAndHour);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                dateAndHour = formatDate(calendar, dateTimeFormat);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.dropOffDateView.setText(dateAndHour);
        }
    }

    /**
     * 刷新租期显示并通知监听器
     */
    private void updateSummary() {

        // Hour-based ranges show a formatted span; day-based ranges show a day count.
        if (rentInfo.isDurationInHours()) {
            String durationDetails = CrcLocalStorage.formatDuration(context, rentInfo.pickUpTime, rentInfo.dropOffTime, false);
            durationView.setText(durationDetails);

        } else {
            int day;
            if (rentInfo.isPartialDayRoundedUp()) {
                // Partial days round up, and the hint appears only when there is a fraction: 2.25
                // days shows 3 with the hint, exactly 2.0 shows 2 without it.
                double duration = TimeUtil.exactDaysBetween(rentInfo.pickUpTime, rentInfo.dropOffTime);
                day = (int) Math.ceil(duration);
                durationHintView.setVisibility(day == duration ? View.GONE : View.VISIBLE);
            } else {
                // Adds 1 so both end days are counted: a difference of 0 days shows 1.
                day = TimeUtil.daysBetween(rentInfo.pickUpTime, rentInfo.dropOffTime) + 1;
            }
            durationView.setText(context.getString(R.string.calendar_car_time_6, String.valueOf(day)));
        }

        if (changeListener != null) {
            changeListener.onRentInfoChanged(rentInfo);
        }
    }



    /**
     * 调整还车时间，使其满足租期的最小时长和最大天数限制
     */
    private void adjustDropOffDate() {

        // 保证还车时间满足最小租车时长
        long minPickUpMillis = earliestPickUpMillis();

        // A too-early drop-off is reset to pick-up plus the parsed default value, which is added
        // as hours, or plus DEFAULT_RENT_DAYS days when that value is not positive. For example,
        // 24 with a 10:00 pick-up gives 10:00 the next day. Either way the result is capped at
        // maxTime.
        if (rentInfo.dropOffTime < minPickUpMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(rentInfo.pickUpTime);

            int defaultDropOffDays = NumberUtils.parseInt(rentInfo.pickUpAndDropOffDefaultHours);
            if (defaultDropOffDays > 0) {
                calendar.add(Calendar.HOUR_OF_DAY, defaultDropOffDays);
            } else {
                calendar.add(Calendar.DATE, DEFAULT_RENT_DAYS);
            }

            rentInfo.dropOffTime = calendar.getTimeInMillis();
            // 不超过可选结束时间
            if (rentInfo.dropOffTime > rentInfo.maxTime) {
                rentInfo.dropOffTime = rentInfo.maxTime;
            }

            updateDropOffText();

        } else {
            // 是否设置了最大租车天数
            int rentDays = NumberUtils.parseInt(rentInfo.pickUpAndDropOffMaxDays);

            // 还车时间超出最大租车天数
            if (rentDays > 0 && TimeUtil.exactDaysBetween(rentInfo.pickUpTime, rentInfo.dropOffTime) > rentDays) {
                // When the maximum days are exceeded, drop-off is set exactly rentDays days after
                // pick-up, at the same clock time, and then capped at maxTime.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(rentInfo.pickUpTime);
                calendar.add(Calendar.DATE, rentDays);
                rentInfo.dropOffTime = calendar.getTimeInMillis();

                if (rentInfo.dropOffTime > rentInfo.maxTime) {
                    rentInfo.dropOffTime = rentInfo.maxTime;
                }

                updateDropOffText();
            }
        }
    }

    /**
     * 刷新显示的还车时间
     */
    private void updateDropOffText() {
        // Used whenever dropOffTime changes outside the wheels, so the view stays in step with
        // rentInfo, which onColumnChanged later parses back.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(rentInfo.dropOffTime);
        String rawText = formatDate(calendar, dateTimeFormat);
        dropOffDateView.setText(rawText);
    }

    /**
     * 日期改变后，刷新时间滚轮的数据项
     */
    private void refreshColumnsAfterChange() {

        // Hours are rebuilt first because minute items depend on the selected hour.
        adjustSelectedIndexes();
        // A full minute list has 60 / granularity items; only a partial list or a boundary hour
        // needs a rebuild.
        int hourIndex = selectedHourIndex();

        /* 刷新条件：
         * 小时为第一项或最后一项，或分钟滚轮数据不是完整的一小时
         */
        if (hourIndex == 0 || hourIndex == activeHourColumn().items.size() - 1
                || activeMinuteColumn().items.size() != 60 / LocalStorage.getInstance().granularityOfRentCarMinute) {
            refreshMinuteColumn();
        }
    }


    /**
     * 刷新显示的取车时间
     */
    private void updatePickUpText() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(rentInfo.pickUpTime);
        String rawText = formatDate(calendar, dateTimeFormat);
        pickUpDateView.setText(rawText);
    }


    /**
     * Each item view is cast to TextView; views whose text equals rawText get the highlight size,
     * and all others get the normal size.
     */
    private void highlightSelectedItem(final CharSequence rawText, final DayWheelAdapter adapter) {
        final ArrayList<View> itemsView = adapter.getItemViews();
        for (int i = 0, size = itemsView.size(); i < size; i++) {
            TextView textView = (TextView) itemsView.get(i);
            if (TextUtils.equals(rawText, textView.getText())) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, minPickUpMillis);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, normalTextSize);
            }
        }
    }

    private long normalizeMillis(long rawMillis) {
        return TimeUtils.normalizeTime(rawMillis);
    }

    /**
     * Sets each column's selectedText from pickUpTime before showing it, so the rebuilt hour and
     * minute columns can find the current values. The minute is rounded down to match the granular
     * items.
     */
    private void applyPickUpSelection() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(rentInfo.pickUpTime);

        pickUpDayColumn.selectedText = formatDate(calendar, DATE_FORMAT);
        activeHourColumn().selectedText = formatHour(calendar.get(Calendar.HOUR_OF_DAY));
        activeMinuteColumn().selectedText = formatMinute(calendar.get(Calendar.MINUTE));
        pickUpDayColumn.showColumn(pickUpDayIndex());

        adjustSelectedIndexes();
        refreshMinuteColumn();
    }

    /**
     * Unlike pick-up, the drop-off day list is rebuilt here, because it starts at pick-up plus the
     * minimum hours and so moves with pickUpTime.
     */
    private void applyDropOffSelection() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(rentInfo.dropOffTime);

        dropOffDayColumn.selectedText = formatDate(calendar, DATE_FORMAT);
        activeHourColumn().selectedText = formatHour(calendar.get(Calendar.HOUR_OF_DAY));
        activeMinuteColumn().selectedText = formatMinute(calendar.get(Calendar.MINUTE));
        buildDropOffDays();
        dropOffDayColumn.showColumn(dropOffDayIndex());

        adjustSelectedIndexes();
        refreshMinuteColumn();

    }

    private static String formatDayLabel(Calendar calendar) {
        return formatDate(calendar, DATE_WEEKDAY_FORMAT);
    }

    private static String formatDate(Calendar calendar, String pattern) {
        return TimeUtil.format(calendar.getTimeInMillis(), pattern, Locale.CHINA);
    }

    /**
     * Drop-off items start at earliestPickUpMillis, so the index is measured from there.
     */
    private int dropOffDayIndex() {
        return TimeUtil.daysBetween(earliestPickUpMillis(), rentInfo.dropOffTime);
    }

    private long earliestPickUpMillis() {
        return computeMinPickUpMillis(rentInfo);
    }

    /**
     * For example, 4 minimum hours adds 4 × 3,600,000 = 14,400,000 ms; the long literals keep the
     * product in long arithmetic. A non-positive value leaves pickUpTime unchanged.
     */
    private long computeMinPickUpMillis(RentCarTimeRange rentInfo) {
        long base = rentInfo.pickUpTime;
        int minHours = NumberUtils.parseInt(rentInfo.pickUpAndDropOffMinHours);
        if (minHours > 0) {
            return base + minHours * 3600L * 1000L;
        }
        return base;
    }

    /**
     * Falls back to the pick-up column when no drop-off hour wheel was bound, so one hour wheel
     * serves both modes.
     */
    private WheelColumn activeHourColumn() {
        return (pickUpMode || dropOffHourColumn == null) ? pickUpHourColumn : dropOffHourColumn;
    }

    /**
     * A missing selection counts as the first hour, which buildMinuteItems then treats as the
     * lower boundary.
     */
    private int selectedHourIndex() {
        final int result = activeHourColumn().findSelectedIndex();
        return result == -1 ? 0 : result;
    }

    private static String formatHour(int hour) {
        return String.format(Locale.ENGLISH, "%02d", hour);
    }

    private WheelColumn activeMinuteColumn() {
        return (pickUpMode || dropOffMinuteColumn == null) ? pickUpMinuteColumn : dropOffMinuteColumn;
    }

    private int selectedMinuteIndex() {
        final int result = activeMinuteColumn().findSelectedIndex();
        return result == -1 ? 0 : result;
    }

    /**
     * E.g. minute 37 with granularity 15 becomes "30".
     */
    private static String formatMinute(int minute) {
        // 按分钟粒度向下取整
        int roundedMinute = minute - minute % LocalStorage.getInstance().granularityOfRentCarMinute;
        return String.format(Locale.ENGLISH, "%02d", roundedMinute);
    }

    /**
     * Index into the pick-up day list, which starts at minTime.
     */
    private int pickUpDayIndex() {
        return TimeUtil.daysBetween(rentInfo.minTime, rentInfo.pickUpTime);
    }

    private void refreshAll() {
        buildDropOffDays();
        updateDropOffText();
    }

    /**
     * Must follow bindWheels, bindViews and setRentInfo. Day lists and texts are built before the
     * listeners are attached, and the listeners must exist before the selection is applied,
     * because showColumn may call onChanged directly.
     */
    void init() {

        checkDateLimit();

        refreshPickUpColumns();
        refreshAll();

        updateSummary();
        pickUpDayColumn.attachListener(new RentCarTimePicker.WheelChangeListener(this, pickUpDayColumn));
        dropOffDayColumn.attachListener(new RentCarTimePicker.WheelChangeListener(this, dropOffDayColumn));
        pickUpHourColumn.attachListener(new RentCarTimePicker.WheelChangeListener(this, pickUpHourColumn));
        pickUpMinuteColumn.attachListener(new RentCarTimePicker.WheelChangeListener(this, pickUpMinuteColumn));
        if(null != dropOffHourColumn){

            dropOffHourColumn.attachListener(new RentCarTimePicker.WheelChangeListener(this, dropOffHourColumn));
        }
        if(null != dropOffMinuteColumn){
            dropOffMinuteColumn.attachListener(new RentCarTimePicker.WheelChangeListener(this, dropOffMinuteColumn));
        }
        if (pickUpMode) {
            applyPickUpSelection();
        } else {
            applyDropOffSelection();
        }
    }


    /**
     * 创建还车天数据
     */
    private void buildDropOffDays() {
        dropOffDayColumn.items.clear();

        // 天数范围
        long minPickUpMillis = earliestPickUpMillis();
        // Drop-off days run from the earliest allowed drop-off day to maxTime, capped by the
        // positive maximum rental days; the loop adds dayCount + 1 labels.
        int dayCount = TimeUtil.daysBetween(minPickUpMillis, rentInfo.maxTime);
        int maxDropOffDays = NumberUtils.parseInt(rentInfo.pickUpAndDropOffMaxDays);
        if (maxDropOffDays > 0 && maxDropOffDays < dayCount) {
            dayCount = maxDropOffDays;
        }

        // 格式化成中文日期，如'2016年1月21日 星期五'
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(minPickUpMillis);
        for (int i = 0; i <= dayCount; i++) {
            String text = formatDayLabel(calendar);
            dropOffDayColumn.items.add(text);
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * 日期改变后重新生成小时数据并调整选中项
     */
    private void adjustSelectedIndexes() {
        // When the previous hour no longer exists, the last hour is chosen on the last day and the
        // first hour otherwise.
        buildHourItems();

        WheelColumn hourColumn = activeHourColumn();
        int selectedIndex = hourColumn.findSelectedIndex();
        if (selectedIndex == -1) {
            if (pickUpMode) {
                selectedIndex = pickUpDayIndex() == pickUpDayColumn.items.size() - 1 ? hourColumn.items.size() - 1 : 0;
            } else {
                selectedIndex = dropOffDayIndex() == dropOffDayColumn.items.size() - 1 ? hourColumn.items.size() - 1 : 0;
            }
        }
        hourColumn.showColumn(selectedIndex);
    }

    /**
     * 创建小时数据项
     */
    private void buildHourItems() {
        // Bounds start at 0–23. They are narrowed by the day's limits in local time, then by the
        // configured hours read in GMT. The loop is inclusive, so 9 to 18 gives ten items, and a
        // minimum above the maximum leaves the column empty.
        WheelColumn hourColumn = activeHourColumn();
        hourColumn.items.clear();

        Calendar calendar = Calendar.getInstance();
        String minHour;
        String maxHour;
        int minHours = 0;
        int maxHours = 23;

        if (pickUpMode) {
            minHour = rentInfo.pickUpMinHour;
            maxHour = rentInfo.pickUpMaxHour;
            int currDateIndex = pickUpDayIndex();
            // 第一天时，最小小时取可选开始时间的小时
            if (currDateIndex == 0) {
                calendar.setTimeInMillis(rentInfo.minTime);
                minHours = calendar.get(Calendar.HOUR_OF_DAY);
            }
            // 最后一天
            else if (currDateIndex == pickUpDayColumn.items.size() - 1) {
                // On the last day, pick-up ends at minTime's hour; because this is an else-if, a
                // one-day list applies only the first-day rule.
                calendar.setTimeInMillis(rentInfo.minTime);
                maxHours = calendar.get(Calendar.HOUR_OF_DAY);
                // 取车日期与可选结束时间同一天时，需预留最小租车时长
                if (TimeUtil.daysBetween(rentInfo.pickUpTime, rentInfo.maxTime) == 0) {
                    calendar.setTimeInMillis(rentInfo.maxTime);
                    int tmp = calendar.get(Calendar.HOUR_OF_DAY);
                    // When maxTime's hour is reached, room is left for the minimum rental: maxTime
                    // at 20:00 with 4 minimum hours caps pick-up at 16.
                    if (maxHours >= tmp) {
                        maxHours = tmp - NumberUtils.parseInt(rentInfo.pickUpAndDropOffMinHours);
                    }
                }
            }
        } else {
            minHour = rentInfo.dropOffMinHour;
            maxHour = rentInfo.dropOffMaxHour;
            int currDateIndex = dropOffDayIndex();
            if (currDateIndex == 0) {
                calendar.setTimeInMillis(earliestPickUpMillis());
                minHours = calendar.get(Calendar.HOUR_OF_DAY);
            }

            // Unlike pick-up, the first-day and last-day rules are independent checks here, so a
            // one-day drop-off list applies both.
            int dropOffBoundIndex = dropOffDayColumn.items.size() - 1;
            if (currDateIndex == dropOffBoundIndex) {
                // 租期等于最大租期时，最大小时取取车时间的小时
                int maxDropOffDays = NumberUtils.parseInt(rentInfo.pickUpAndDropOffMaxDays);
                if (maxDropOffDays > 0
                        && TimeUtil.daysBetween(rentInfo.pickUpTime, rentInfo.dropOffTime) == maxDropOffDays) {
                    calendar.setTimeInMillis(rentInfo.pickUpTime);
                    maxHours = calendar.get(Calendar.HOUR_OF_DAY);
                }
                // 还车日期与可选结束时间同一天时，最大小时不超过结束时间的小时
                if (TimeUtil.daysBetween(rentInfo.dropOffTime, rentInfo.maxTime) == 0) {
                    calendar.setTimeInMillis(rentInfo.maxTime);
                    int tmp = calendar.get(Calendar.HOUR_OF_DAY);
                    if (maxHours > tmp) {
                        maxHours = tmp;
                    }
                }
            }
        }

        // 按GMT解析配置的营业时间
        TimeZone timezone = TimeZone.getTimeZone("GMT");
        calendar.setTimeZone(timezone);

        // 存在配置的最早时间时，取两者中较晚的
        long time = TimeUtil.parse(minHour, "HH:mm", timezone);
        if (time > 0) {
            calendar.setTimeInMillis(time);
            int tmp = calendar.get(Calendar.HOUR_OF_DAY);
            if (tmp > minHours) {
                minHours = tmp;
            }
        }

        // 存在配置的最晚时间时，取两者中较早的
        time = TimeUtil.parse(maxHour, "HH:mm", timezone);
        if (time > 0) {
            calendar.setTimeInMillis(time);
            int tmp = calendar.get(Calendar.HOUR_OF_DAY);
            if (tmp < maxHours) {
                maxHours = tmp;
            }
        }

        for (int i = minHours; i <= maxHours; i++) {
            hourColumn.items.add(String.format(Locale.ENGLISH, "%02d", i));
        }
    }

    /**
     * Refused while an update is running or when already in drop-off mode; otherwise the active
     * hour and minute columns are refilled for drop-off.
     */
    boolean switchToDropOff() {
        if (updating) {
            return false;
        }
        if (!pickUpMode) {
            return false;
        }
        pickUpMode = false;
        applyDropOffSelection();
        return true;
    }

    /**
     * Mirror of switchToDropOff: refused while updating or when already in pick-up mode.
     */
    boolean switchToPickUp() {
        if (updating) {
            return false;
        }
        if (pickUpMode) {
            return false;
        }
        pickUpMode = true;
        applyPickUpSelection();
        return true;
    }

    boolean isIdle() {
        return !updating;
    }

    void release() {
    }

    public void setChangeListener(OnRentInfoChangedListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Set this before init: the text views are both written and parsed with this pattern, so it
     * must round-trip.
     */
    void setDateTimeFormat(String dateTimeFormat){
        this.dateTimeFormat = dateTimeFormat;
    }

    void setTextSizes(int minPickUpDp, int normalPickUpDp){
        this.minPickUpMillis = minPickUpDp;
        this.normalTextSize = normalPickUpDp;
    }

    void bindViews(TextView pickUpDateView, TextView dropOffDateView, TextView durationView, TextView durationHintView) {
        this.pickUpDateView = pickUpDateView;
        this.dropOffDateView = dropOffDateView;
        this.durationView = durationView;
        this.durationHintView = durationHintView;
    }

    /**
     * Order matters here. The range limits are applied first; pickUpTime is then clamped to at
     * least minTime, and dropOffTime to at least the earliest drop-off computed from that clamped
     * pickUpTime.
     */
    void setRentInfo(RentCarTimeRange rentInfo) {
        rentInfo.applyPageLimits();

        rentInfo.minTime = normalizeMillis(rentInfo.minTime);
        rentInfo.maxTime = normalizeMillis(rentInfo.maxTime);
        rentInfo.pickUpTime = Math.max(normalizeMillis(rentInfo.getPickUpTime()), rentInfo.minTime);
        rentInfo.dropOffTime = Math.max(normalizeMillis(rentInfo.getDropOffTime()), computeMinPickUpMillis(rentInfo));
        this.rentInfo = rentInfo;
    }

    /**
     * The drop-off hour and minute wheels are optional; when they are null, the pick-up ones serve
     * both modes.
     */
    void bindWheels(WheelView pickUpDayWheel, WheelView pickUpHourWheel, WheelView pickUpMinuteWheel,
                    WheelView dropOffDayWheel, WheelView dropOffHourWheel, WheelView dropOffMinuteWheel) {
        this.pickUpDayColumn = new WheelColumn(context, this, pickUpDayWheel);
        this.pickUpHourColumn = new WheelColumn(context, this, pickUpHourWheel);
        this.pickUpMinuteColumn = new WheelColumn(context, this, pickUpMinuteWheel);
        this.dropOffDayColumn = new WheelColumn(context, this, dropOffDayWheel);
        if (dropOffHourWheel != null) {
            this.dropOffHourColumn = new WheelColumn(context, this, dropOffHourWheel);
        }
        if (dropOffMinuteWheel != null) {
            this.dropOffMinuteColumn = new WheelColumn(context, this, dropOffMinuteWheel);
        }
    }

    void setPickUpMode(boolean pickUpMode) {
        this.pickUpMode = pickUpMode;
    }

    /**
     * 设置日期滚轮中替换当天日期显示的文字
     */
    void setSelectedDay(String dayText){
        // Only columns already created by bindWheels receive the label, so call this after
        // bindWheels and before the columns are shown.
        if(null != pickUpDayColumn){
            pickUpDayColumn.setDefaultText(dayText);
        }
        if(null != dropOffDayColumn){
            dropOffDayColumn.setDefaultText(dayText);
        }
    }

}
