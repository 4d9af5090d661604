package com.andexert.calendarlistview.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for CalendarListview's SimpleMonthView (com.github.traex.calendarlistview), as modified
 * for the rent-car calendar: one month as a Sunday-first grid of day numbers with the picked range
 * highlighted. Days before {@link #today} and after the last selectable day can't be tapped unless
 * enabled. The weekday labels are not drawn here (the screen shows them above the list).
 */
@SuppressWarnings("deprecation")
public class SimpleMonthView extends View {

    public interface OnDayClickListener {
        void onDayClick(SimpleMonthView simpleMonthView, SimpleMonthAdapter.CalendarDay calendarDay);
    }

    protected static final int DEFAULT_NUM_DAYS = 7;
    protected static final int DEFAULT_NUM_ROWS = 6;

    /** Height of the month title drawn by {@link #drawMonthTitle(Canvas)}; 0 draws none. */
    protected int mMonthHeaderSize;
    protected int mWidth;
    protected int mPadding;
    protected int mNumDays = DEFAULT_NUM_DAYS;
    protected int mNumCells = DEFAULT_NUM_DAYS;
    protected int mRowHeight;
    protected int mNumRows = DEFAULT_NUM_ROWS;
    protected int mWeekStart = Calendar.SUNDAY;
    protected int mDayOfWeekStart;

    protected final Paint mMonthNumPaint;
    protected final Paint mMonthTitlePaint;
    protected final Paint mSelectedCirclePaint;
    protected final Paint mDayLabelPaint;

    protected final Calendar mCalendar = Calendar.getInstance();
    protected int mYear;
    protected int mMonth;

    protected int mSelectedBeginYear = -1;
    protected int mSelectedBeginMonth = -1;
    protected int mSelectedBeginDay = -1;
    protected int mSelectedLastYear = -1;
    protected int mSelectedLastMonth = -1;
    protected int mSelectedLastDay = -1;
    /** The last selectable day; -1 when there is none. */
    protected int mLastYear = -1;
    protected int mLastMonth = -1;
    protected int mLastDay = -1;

    protected int mSelectedDaysColor = 0xFF2A7CF6;
    protected int mSelectedDayTextColor = 0xFFFFFFFF;
    protected int mRangeDaysColor = 0xFFE8F1FE;
    protected int mDayNumColor = 0xFF333333;
    protected int mCurrentDayTextColor = 0xFF2A7CF6;
    protected int mSelectedRadius;

    protected boolean isPrevDayEnabled = false;
    protected boolean isLaterDayEnabled = false;
    /** The first selectable day ("today" of the calendar). */
    protected final Time today = new Time();

    private OnDayClickListener mOnDayClickListener;

    /**
     * The TypedArray is ignored in this stub. Row height, text sizes and colours are fixed here,
     * and mMonthHeaderSize is never set, so no month title is drawn. The library's view reads
     * these from the attributes in the array.
     */
    public SimpleMonthView(Context context, TypedArray typedArray) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mRowHeight = (int) (49 * density);
        mPadding = 0;
        mSelectedRadius = (int) (4 * density);

        mMonthNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMonthNumPaint.setTextSize(15 * density);
        mMonthNumPaint.setTextAlign(Paint.Align.CENTER);
        mMonthNumPaint.setColor(mDayNumColor);

        mMonthTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMonthTitlePaint.setTextSize(15 * density);
        mMonthTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mMonthTitlePaint.setColor(mDayNumColor);

        mSelectedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedCirclePaint.setStyle(Paint.Style.FILL);
        mSelectedCirclePaint.setColor(mSelectedDaysColor);

        mDayLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDayLabelPaint.setTextSize(10 * density);
        mDayLabelPaint.setTextAlign(Paint.Align.CENTER);

        today.setToNow();
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        mOnDayClickListener = onDayClickListener;
    }

    /**
     * The month to show (month 0-based), the picked days (null when not picked) and the last
     * selectable day (null for no limit).
     */
    public void setMonthParams(int year, int month, SimpleMonthAdapter.CalendarDay first,
                               SimpleMonthAdapter.CalendarDay last, SimpleMonthAdapter.CalendarDay lastSelectable) {
        mYear = year;
        mMonth = month;
        mSelectedBeginYear = first == null ? -1 : first.year;
        mSelectedBeginMonth = first == null ? -1 : first.month;
        mSelectedBeginDay = first == null ? -1 : first.day;
        mSelectedLastYear = last == null ? -1 : last.year;
        mSelectedLastMonth = last == null ? -1 : last.month;
        mSelectedLastDay = last == null ? -1 : last.day;
        isLaterDayEnabled = lastSelectable == null;
        mLastYear = lastSelectable == null ? -1 : lastSelectable.year;
        mLastMonth = lastSelectable == null ? -1 : lastSelectable.month;
        mLastDay = lastSelectable == null ? -1 : lastSelectable.day;

        mCalendar.clear();
        mCalendar.set(year, month, 1);
        mDayOfWeekStart = mCalendar.get(Calendar.DAY_OF_WEEK);
        mNumCells = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mNumRows = calculateNumRows();
        requestLayout();
    }

    /** Prepares the view for another month; "today" is reset to now. */
    public void reuse() {
        mNumRows = DEFAULT_NUM_ROWS;
        today.setToNow();
        requestLayout();
    }

    private int calculateNumRows() {
        int offset = findDayOffset();
        int dividend = (offset + mNumCells) / mNumDays;
        int remainder = (offset + mNumCells) % mNumDays;
        return dividend + (remainder > 0 ? 1 : 0);
    }

    /** Column of the month's first day. */
    protected int findDayOffset() {
        return (mDayOfWeekStart < mWeekStart ? (mDayOfWeekStart + mNumDays) : mDayOfWeekStart) - mWeekStart;
    }

    /** Whether the day of this month lies before the given day. */
    protected boolean prevDay(int monthDay, Time time) {
        return mYear < time.year
                || (mYear == time.year && mMonth < time.month)
                || (mYear == time.year && mMonth == time.month && monthDay < time.monthDay);
    }

    private boolean isAfterLastDay(int year, int month, int day) {
        if (isLaterDayEnabled || mLastYear < 0) {
            return false;
        }
        return year > mLastYear
                || (year == mLastYear && month > mLastMonth)
                || (year == mLastYear && month == mLastMonth && day > mLastDay);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mRowHeight * mNumRows + mMonthHeaderSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMonthTitle(canvas);
        drawMonthNums(canvas);
    }

    protected void drawMonthTitle(Canvas canvas) {
        if (mMonthHeaderSize > 0) {
            String title = new SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(mCalendar.getTime());
            canvas.drawText(title, mPadding, mMonthHeaderSize * 0.7f, mMonthTitlePaint);
        }
    }

    /** Draws the day numbers, the picked days on the selection colour and the days between them tinted. */
    protected void drawMonthNums(Canvas canvas) {
        int dayWidthHalf = (mWidth - mPadding * 2) / (mNumDays * 2);
        int column = findDayOffset();
        float top = mMonthHeaderSize;
        float textY = top + mRowHeight / 2f - (mMonthNumPaint.descent() + mMonthNumPaint.ascent()) / 2f;
        long begin = dayMillis(mSelectedBeginYear, mSelectedBeginMonth, mSelectedBeginDay);
        long last = dayMillis(mSelectedLastYear, mSelectedLastMonth, mSelectedLastDay);
        for (int day = 1; day <= mNumCells; day++) {
            int x = mPadding + dayWidthHalf * (1 + column * 2);
            long millis = dayMillis(mYear, mMonth, day);
            RectF cell = new RectF(x - dayWidthHalf, top, x + dayWidthHalf, top + mRowHeight);
            boolean start = millis == begin;
            boolean end = millis == last;
            boolean selected = start || end;
            if (selected) {
                mSelectedCirclePaint.setColor(mSelectedDaysColor);
                canvas.drawRoundRect(cell, mSelectedRadius, mSelectedRadius, mSelectedCirclePaint);
                mMonthNumPaint.setColor(mSelectedDayTextColor);
            } else if (begin > 0 && last > 0 && millis > Math.min(begin, last) && millis < Math.max(begin, last)) {
                mSelectedCirclePaint.setColor(mRangeDaysColor);
                canvas.drawRect(cell, mSelectedCirclePaint);
                mMonthNumPaint.setColor(mDayNumColor);
            } else {
                mMonthNumPaint.setColor(mDayNumColor);
                if ((!isPrevDayEnabled && prevDay(day, today)) || isAfterLastDay(mYear, mMonth, day)) {
                    mMonthNumPaint.setAlpha(102);
                }
            }
            int alpha = mMonthNumPaint.getAlpha();
            if (drawDayLabel(canvas, x, textY, alpha, selected, start, end, new Date(millis)) && !selected) {
                mMonthNumPaint.setColor(mCurrentDayTextColor);
                mMonthNumPaint.setAlpha(alpha);
            }
            canvas.drawText(String.valueOf(day), x, textY, mMonthNumPaint);
            column++;
            if (column == mNumDays) {
                column = 0;
                top += mRowHeight;
                textY += mRowHeight;
            }
        }
    }

    /**
     * Draws the small label under a picked start ("取") or end ("还") day. Returns whether the day
     * is the device's today, which is drawn in the current-day colour when not picked.
     */
    protected boolean drawDayLabel(Canvas canvas, int x, float y, int alpha, boolean selected,
                                   boolean start, boolean end, Date date) {
        String label = start && end ? "取/还" : start ? "取" : end ? "还" : null;
        if (label != null) {
            mDayLabelPaint.setColor(mSelectedDayTextColor);
            canvas.drawText(label, x, y + mDayLabelPaint.getTextSize() * 1.4f, mDayLabelPaint);
        }
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return now.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    private static long dayMillis(int year, int month, int day) {
        if (year < 0 || month < 0 || day < 0) {
            return -1;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            SimpleMonthAdapter.CalendarDay calendarDay = getDayFromLocation(event.getX(), event.getY());
            if (calendarDay != null) {
                onDayClick(calendarDay);
            }
        }
        return true;
    }

    /** The day under the point, or null. */
    public SimpleMonthAdapter.CalendarDay getDayFromLocation(float x, float y) {
        if (x < mPadding || x > mWidth - mPadding || y < mMonthHeaderSize || mWidth <= 2 * mPadding) {
            return null;
        }
        int row = (int) (y - mMonthHeaderSize) / mRowHeight;
        int column = (int) ((x - mPadding) * mNumDays / (mWidth - 2 * mPadding));
        int day = 1 + column - findDayOffset() + row * mNumDays;
        if (day < 1 || day > mNumCells) {
            return null;
        }
        return new SimpleMonthAdapter.CalendarDay(mYear, mMonth, day);
    }

    /** Passes a tapped day on, unless it lies before today or after the last selectable day. */
    protected void onDayClick(SimpleMonthAdapter.CalendarDay calendarDay) {
        if (mOnDayClickListener == null) {
            return;
        }
        if (!isPrevDayEnabled && prevDay(calendarDay.day, today)) {
            return;
        }
        if (isAfterLastDay(calendarDay.year, calendarDay.month, calendarDay.day)) {
            return;
        }
        mOnDayClickListener.onDayClick(this, calendarDay);
    }
}
