/*
 * Supplies a wheel's item texts from a string list. Date entries are shown without the year or as
 * a today label, and plain entries such as two-digit hours are shown unchanged. getItemText also
 * records the raw value of the item it formats, and getDateText returns that record. A caller must
 * therefore format an index right before reading it, as WheelColumnListener.updateSelection does.
 */
package com.zentafen.m.feature.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.m.view.customWheelView.adaters.AbstractWheelAdapter;
import com.calneno.common.util.TimeUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DateWheelAdapter extends AbstractWheelAdapter {
    private final List<String> items;
    private String dateText;
    private String todayDate;
    private String todayLabel;
    private static final String DATE_FORMAT_PATTERN = "yyyy年M月d日 EEE";

    public DateWheelAdapter(Context context, List<String> items, int current, int currentItemSize, int maxItemSize) {
        super(context, R.layout.item_calendar_wheelview, 0, current, currentItemSize, maxItemSize);
        this.items = items;
        setItemTextResource(R.id.tempValue);
    }

    private static String formatDateWithWeek(Calendar calendar) {
        return formatDate(calendar, DATE_FORMAT_PATTERN);
    }

    private static String formatDate(Calendar calendar, String pattern) {
        return TimeUtil.format(calendar.getTimeInMillis(), pattern, Locale.CHINA);
    }

    /**
     * An empty or null label turns the today substitution off, since todayDate becomes null and no
     * entry equals it.
     */
    public void setTodayLabel(String label) {
        todayLabel = label;
        todayDate = TextUtils.isEmpty(label) ? null : formatDateWithWeek(TimeUtil.getCalendar());
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    protected void configureTextView(TextView tv, int index) {
        super.configureTextView(tv, index);
        tv.setAlpha(index == getCurrentIndex() ? 1f : 0.3f);
    }

    @Override
    public CharSequence getItemText(int index) {
        // Entries with "周" store the text before it and are shown from after "年", or as todayLabel
        // when the whole entry equals today. Other entries are stored and shown as is. An
        // out-of-range index returns "" and keeps the stored value.
        if (index >= 0 && index < items.size()) {
            String dateText = items.get(index);
            int i = dateText.indexOf("周");
            if (i != -1) {
                this.dateText = dateText.substring(0, i);
                i = dateText.indexOf("年");
                if (i != -1) {
                    if (TextUtils.equals(dateText, todayDate)) {
                        dateText = todayLabel;
                    } else {
                        dateText = dateText.substring(++i);
                    }
                }
            } else {
                this.dateText = dateText;
            }
            return dateText;
        }
        return "";
    }

    public String getDateText() {
        return dateText;
    }
}
