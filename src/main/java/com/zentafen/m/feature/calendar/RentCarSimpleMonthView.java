package com.zentafen.m.feature.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.andexert.calendarlistview.library.SimpleMonthView;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RentCarSimpleMonthView extends SimpleMonthView {
    /**
     * An alpha of 102 out of 255 is about 40% opacity for disabled days.
     */
    protected static final int DISABLED_ALPHA = 102;

    long startTime;
    TimeZone timeZone = TimeZone.getDefault();
    Calendar todayCalendar;

    public RentCarSimpleMonthView(Context context, TypedArray typedArray) {
        super(context, typedArray);
    }

    @Override
    public void c(Canvas canvas) {
        float top = d;
        int dayWidthHalf = (A0 - h * 2) / (u0 * 2);
        int column = f();

        final float lineHeight = j.getTextSize() / DensityUtils.getDensity() - 5;
        float textY = top + (lineHeight + j.getTextSize()) / 2 + (z0 >> 1) - lineHeight;

        for (int day = 1; day <= v0; day++) {
            Calendar firstDay = Calendar.getInstance();
            firstDay.set(P, J, G, 0, 0, 0);

            Calendar calendar;
            // All three at -1 means there is no second date, so the range is treated as a single
            // day.
            if (W == -1 && N == -1 && H == -1) {
                calendar = null;
            } else {
                calendar = Calendar.getInstance();
                calendar.set(W, N, H, 0, 0, 0);
            }

            Calendar d = Calendar.getInstance();
            d.set(B0, x0, day, 0, 0, 0);

            int x = h + dayWidthHalf * (1 + column * 2);
            RectF rectF = new RectF(x - dayWidthHalf, top, x + dayWidthHalf, top + z0);

            boolean selectedStart = false;
            boolean selectedEnd = false;
            boolean selected = false;

            long selectedStartTime;
            long selectedEndTime;
            // The two dates are ordered so start never exceeds end, whatever the tap order.
            // Without a second date, end is 0.
            if (calendar == null) {
                selectedStartTime = firstDay.getTimeInMillis();
                selectedEndTime = 0;
            } else if (firstDay.getTimeInMillis() > calendar.getTimeInMillis()) {
                selectedStartTime = calendar.getTimeInMillis();
                selectedEndTime = firstDay.getTimeInMillis();
            } else {
                selectedStartTime = firstDay.getTimeInMillis();
                selectedEndTime = calendar.getTimeInMillis();
            }
            long dayDiff = d.getTimeInMillis();
            long selectedStartTimeDiff = Math.abs(dayDiff - selectedStartTime);
            long selectedEndTimeDiff = Math.abs(dayDiff - selectedEndTime);
            long selectedTimeDiff = Math.abs(selectedEndTime - selectedStartTime);

            // Calendar.set with six fields leaves the creation-time MILLISECOND in place, so these
            // comparisons allow 5 ms of slack.
            if (selectedStartTimeDiff < 5 && selectedEndTimeDiff < 5 && selectedTimeDiff < 5) {
                // 开始和结束时间相等
                selectedStart = true;
                selectedEnd = true;
                selected = true;

                n.setColor(v);
                canvas.drawRoundRect(rectF, y0, y0, n);
                j.setColor(t);
            } else if (selectedStartTimeDiff < 5) {
                // 开始时间
                selectedStart = true;
                selected = true;

                n.setColor(v);
                canvas.drawRoundRect(rectF, y0, y0, n);

                // The right side is squared off so the start highlight joins the next cell.
                rectF.set(rectF.right - y0 * 2, rectF.top, rectF.right, rectF.bottom);
                canvas.drawRect(rectF, n);

                j.setColor(t);
            } else if (selectedEndTimeDiff < 5) {
                // 结束时间
                selectedEnd = true;
                selected = true;

                n.setColor(v);
                canvas.drawRoundRect(rectF, y0, y0, n);

                // The left side is squared off so the end highlight joins the previous cell.
                rectF.set(rectF.left, rectF.top, rectF.left + y0 * 2, rectF.bottom);
                canvas.drawRect(rectF, n);

                j.setColor(t);
            } else if (dayDiff > selectedStartTime && dayDiff < selectedEndTime) {
                // 处于区间，但不是开始也不是结束
                n.setColor(w);
                canvas.drawRect(rectF, n);

                j.setColor(s);
            } else {
                j.setColor(s);

                // 与开始时间比较，符合条件时置灰
                if (F0||!j(day, C0) || C0.month != x0
                        || C0.year != B0) {
                } else {
                    j.setAlpha(DISABLED_ALPHA);
                }

                Calendar c = Calendar.getInstance();
                c.set(k0, q0, r0, 0, 0, 0);

                // 晚于该日期的日期置灰
                if (!G0 && dayDiff > c.getTimeInMillis()) {
                    j.setAlpha(DISABLED_ALPHA);
                }
            }

            // 今天显示为“今”
            int alpha = j.getAlpha();
            boolean today = false;
            // todayCalendar exists only after setTimeZone has received a non-null zone, and this
            // loop needs it.
            int todayYear = todayCalendar.get(Calendar.YEAR);
            int todayDayOfYear = todayCalendar.get(Calendar.DAY_OF_YEAR);

            int calendarYear = d.get(Calendar.YEAR);
            int calendarDayOfYear = d.get(Calendar.DAY_OF_YEAR);
            if (todayYear == calendarYear && todayDayOfYear == calendarDayOfYear) {
                today = true;
            }

            if (e(canvas, x, textY, alpha, selected, selectedStart, selectedEnd, d.getTime())) {
                if (!selected) {
                    j.setColor(y);
                    j.setAlpha(alpha);
                }
            }

            String dayTips = String.valueOf(day);
            if (today) {
                dayTips = "今";
            }
            canvas.drawText(dayTips, x, textY, j);
            // After u0 columns, drawing wraps to the next row, moving top and textY down by z0.
            column += 1;
            if (column == u0) {
                column = 0;
                top += z0;
                textY += z0;
            }
        }
    }

    @Override
    public void d(Canvas canvas) {
        // The header is drawn only when d is positive, and it is formatted with the default
        // locale.
        if (d > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
            String monthAndYearStr = formatter.format(D0.getTime());

            float lineHeight = m.getTextSize() / DensityUtils.getDensity() - 5;
            float y = d >> 1;
            float textY = y + (lineHeight + m.getTextSize()) / 2 - lineHeight;
            canvas.drawText(monthAndYearStr, DensityUtils.dp2px(15.0F), textY, m);
        }
    }

    @Override
    public void m() {
        super.m();
        // This runs after super.m(), so startTime is the value left in C0.
        C0.set(startTime);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTimeZone(TimeZone timeZone) {
        // A null zone is ignored: the default zone stays and todayCalendar remains unset.
        if (timeZone != null) {
            this.timeZone = timeZone;
            todayCalendar = TimeUtil.getCalendar();
            todayCalendar.setTimeZone(timeZone);
        }
    }
}
