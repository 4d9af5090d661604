/*
 * Renders one month of the range calendar on top of SimpleMonthView. Each day cell is styled as
 * single selection, range start, range end, inside the range, or outside it. Outside days may be
 * dimmed when they fall before today's date or after the last enabled day. The current date is
 * shown as "今" instead of its number. The adapter calls setStartTime and setTimeZone right after
 * creating the view, and reuse() copies startTime into the inherited today.
 */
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
     * 102 of 255, about 40% opacity.
     */
    protected static final int DISABLED_ALPHA = 102;

    /**
     * Set by the adapter from the bean's start time, then copied into today on every reuse().
     */
    long startTime;
    TimeZone timeZone = TimeZone.getDefault();
    /**
     * Holds the current instant. It starts in the default zone and is rebuilt in the bean's zone
     * by setTimeZone.
     */
    Calendar todayCalendar = TimeUtil.getCalendar();

    public RentCarSimpleMonthView(Context context, TypedArray typedArray) {
        super(context, typedArray);
    }

    @Override
    public void drawMonthNums(Canvas canvas) {
        float top = mMonthHeaderSize;
        // Half a cell's width. A width of 720 with 10px padding and 7 columns gives 700 / 14 = 50.
        int dayWidthHalf = (mWidth - mPadding * 2) / (mNumDays * 2);
        // Column of day 1 in the first row.
        int column = findDayOffset();

        final float lineHeight = mMonthNumPaint.getTextSize() / DensityUtils.getDensity() - 5;
        float textY = top + (lineHeight + mMonthNumPaint.getTextSize()) / 2 + (mRowHeight >> 1) - lineHeight;

        for (int day = 1; day <= mNumCells; day++) {
            Calendar firstDay = Calendar.getInstance();
            // set() leaves the millisecond field from getInstance, so two calendars for the same
            // day can differ by a few milliseconds. The checks below treat gaps under 5 ms as
            // equal.
            firstDay.set(mSelectedBeginYear, mSelectedBeginMonth, mSelectedBeginDay, 0, 0, 0);

            Calendar calendar;
            // All three last fields at -1 mean no end day has been picked. The end time then
            // becomes 0 and only the start is highlighted.
            if (mSelectedLastYear == -1 && mSelectedLastMonth == -1 && mSelectedLastDay == -1) {
                calendar = null;
            } else {
                calendar = Calendar.getInstance();
                calendar.set(mSelectedLastYear, mSelectedLastMonth, mSelectedLastDay, 0, 0, 0);
            }

            Calendar d = Calendar.getInstance();
            d.set(mYear, mMonth, day, 0, 0, 0);

            int x = mPadding + dayWidthHalf * (1 + column * 2);
            RectF rectF = new RectF(x - dayWidthHalf, top, x + dayWidthHalf, top + mRowHeight);

            boolean selectedStart = false;
            boolean selectedEnd = false;
            boolean selected = false;

            long selectedStartTime;
            long selectedEndTime;
            // The two picked days are ordered, so the earlier one is always the range start.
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

            // The start and end fall on this same day: the whole cell gets a rounded background.
            if (selectedStartTimeDiff < 5 && selectedEndTimeDiff < 5 && selectedTimeDiff < 5) {
                // 开始和结束时间相等
                selectedStart = true;
                selectedEnd = true;
                selected = true;

                mSelectedCirclePaint.setColor(mSelectedDaysColor);
                canvas.drawRoundRect(rectF, mSelectedRadius, mSelectedRadius, mSelectedCirclePaint);
                mMonthNumPaint.setColor(mSelectedDayTextColor);
            } else if (selectedStartTimeDiff < 5) {
                // 开始时间
                selectedStart = true;
                selected = true;

                mSelectedCirclePaint.setColor(mSelectedDaysColor);
                canvas.drawRoundRect(rectF, mSelectedRadius, mSelectedRadius, mSelectedCirclePaint);

                // A strip twice the corner radius wide squares off the right corners, so the start
                // cell joins the range band. A radius of 8 gives a 16px strip.
                rectF.set(rectF.right - mSelectedRadius * 2, rectF.top, rectF.right, rectF.bottom);
                canvas.drawRect(rectF, mSelectedCirclePaint);

                mMonthNumPaint.setColor(mSelectedDayTextColor);
            } else if (selectedEndTimeDiff < 5) {
                // 结束时间
                selectedEnd = true;
                selected = true;

                mSelectedCirclePaint.setColor(mSelectedDaysColor);
                canvas.drawRoundRect(rectF, mSelectedRadius, mSelectedRadius, mSelectedCirclePaint);

                // Same squaring on the left corners, so the end cell joins the band coming from
                // the left.
                rectF.set(rectF.left, rectF.top, rectF.left + mSelectedRadius * 2, rectF.bottom);
                canvas.drawRect(rectF, mSelectedCirclePaint);

                mMonthNumPaint.setColor(mSelectedDayTextColor);
            } else if (dayDiff > selectedStartTime && dayDiff < selectedEndTime) {
                // 处于区间，但不是开始也不是结束
                mSelectedCirclePaint.setColor(mRangeDaysColor);
                // A day strictly between start and end gets a plain rectangle, so neighbouring
                // cells form one continuous band.
                canvas.drawRect(rectF, mSelectedCirclePaint);

                mMonthNumPaint.setColor(mDayNumColor);
            } else {
                // setColor also replaces the alpha, so dimming from an earlier cell does not carry
                // over.
                mMonthNumPaint.setColor(mDayNumColor);

                // 与开始时间比较，符合条件时置灰
                if (isPrevDayEnabled||!prevDay(day, today) || today.month != mMonth
                        || today.year != mYear) {
                } else {
                    // today here is the inherited field, not the local flag declared further down
                    // the loop. Dimming applies only when earlier days are disabled, prevDay(day,
                    // today) holds, and this month is today's month.
                    mMonthNumPaint.setAlpha(DISABLED_ALPHA);
                }

                // The last enabled day is taken from mLastYear, mLastMonth and mLastDay. Later
                // days are dimmed unless isLaterDayEnabled is set.
                Calendar c = Calendar.getInstance();
                c.set(mLastYear, mLastMonth, mLastDay, 0, 0, 0);

                // 晚于该日期的日期置灰
                if (!isLaterDayEnabled && dayDiff > c.getTimeInMillis()) {
                    mMonthNumPaint.setAlpha(DISABLED_ALPHA);
                }
            }

            // 今天显示为“今”
            int alpha = mMonthNumPaint.getAlpha();
            // The current date is matched by year plus day of year, comparing todayCalendar with
            // this cell's calendar d.
            boolean today = false;
            // todayCalendar starts in the default zone; setTimeZone moves it to the calendar's zone.
            int todayYear = todayCalendar.get(Calendar.YEAR);
            int todayDayOfYear = todayCalendar.get(Calendar.DAY_OF_YEAR);

            int calendarYear = d.get(Calendar.YEAR);
            int calendarDayOfYear = d.get(Calendar.DAY_OF_YEAR);
            if (todayYear == calendarYear && todayDayOfYear == calendarDayOfYear) {
                today = true;
            }

            // alpha was captured after any dimming, so the label call and the recolouring below
            // keep it.
            if (drawDayLabel(canvas, x, textY, alpha, selected, selectedStart, selectedEnd, d.getTime())) {
                if (!selected) {
                    // setColor resets the alpha, so it is reapplied right after.
                    mMonthNumPaint.setColor(mCurrentDayTextColor);
                    mMonthNumPaint.setAlpha(alpha);
                }
            }

            String dayTips = String.valueOf(day);
            if (today) {
                dayTips = "今";
            }
            canvas.drawText(dayTips, x, textY, mMonthNumPaint);
            // After mNumDays columns, drawing wraps to the next row, moving top and textY down by
            // mRowHeight.
            column += 1;
            if (column == mNumDays) {
                column = 0;
                top += mRowHeight;
                textY += mRowHeight;
            }
        }
    }

    @Override
    public void drawMonthTitle(Canvas canvas) {
        // The header is drawn only when mMonthHeaderSize is positive, and it is formatted with the default
        // locale.
        if (mMonthHeaderSize > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
            String monthAndYearStr = formatter.format(mCalendar.getTime());

            float lineHeight = mMonthTitlePaint.getTextSize() / DensityUtils.getDensity() - 5;
            float y = mMonthHeaderSize >> 1;
            float textY = y + (lineHeight + mMonthTitlePaint.getTextSize()) / 2 - lineHeight;
            // The title is left-aligned 15dp from the edge, vertically placed in the middle of the
            // header.
            canvas.drawText(monthAndYearStr, DensityUtils.dp2px(15.0F), textY, mMonthTitlePaint);
        }
    }

    @Override
    public void reuse() {
        super.reuse();
        // This runs after super.reuse(), so startTime is the value left in today.
        today.set(startTime);
    }

    /**
     * reuse() copies this value into the inherited today, so the earlier-day dimming in
     * drawMonthNums compares against it.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTimeZone(TimeZone timeZone) {
        // A null zone is ignored: the default zone stays for todayCalendar.
        if (timeZone != null) {
            this.timeZone = timeZone;
            // A fresh calendar is created, so the current instant is taken again in the new zone.
            todayCalendar = TimeUtil.getCalendar();
            todayCalendar.setTimeZone(timeZone);
        }
    }
}
