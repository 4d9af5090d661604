package com.andexert.calendarlistview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Part of the CalendarListview stand-in (the rent-car fork's addition, not in upstream): draws a
 * title bar above each item of the list, one section per item, and keeps the current one pinned
 * at the top when sticky.
 */
public abstract class SectionItemDecoration extends RecyclerView.ItemDecoration {

    private static final int BACKGROUND_COLOR = 0xFFF5F6F8;
    private static final int TEXT_COLOR = 0xFF333333;

    private final boolean sticky;
    private final int headerHeight;
    private final int textPadding;
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SectionItemDecoration(Context context, boolean sticky) {
        this.sticky = sticky;
        float density = context.getResources().getDisplayMetrics().density;
        headerHeight = (int) (40 * density);
        textPadding = (int) (15 * density);
        backgroundPaint.setColor(BACKGROUND_COLOR);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(15 * density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** Number of sections. */
    public abstract int getSectionCount();

    /** Title of the section at the position. */
    public abstract String getSectionTitle(int position);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position >= 0 && position < getSectionCount()) {
            outRect.set(0, headerHeight, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position >= 0 && position < getSectionCount()) {
                drawHeader(c, parent, child.getTop() - headerHeight, position);
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (!sticky || parent.getChildCount() == 0) {
            return;
        }
        View first = parent.getChildAt(0);
        int position = parent.getChildAdapterPosition(first);
        if (position < 0 || position >= getSectionCount()) {
            return;
        }
        // The pinned title is pushed up as the end of its item scrolls past it.
        int top = Math.min(0, first.getBottom() - headerHeight);
        drawHeader(c, parent, top, position);
    }

    private void drawHeader(Canvas c, RecyclerView parent, int top, int position) {
        c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                top + headerHeight, backgroundPaint);
        String title = getSectionTitle(position);
        if (title != null) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = top + (headerHeight - metrics.bottom - metrics.top) / 2f;
            c.drawText(title, parent.getPaddingLeft() + textPadding, baseline, textPaint);
        }
    }
}
