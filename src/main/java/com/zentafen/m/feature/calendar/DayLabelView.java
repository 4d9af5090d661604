/*
 * Draws one row of weekday labels from the calendar_weeks string array, each centred in an
 * equal-width cell. The first and last labels get the tips_rest colour, and the others get the
 * text colour. Each of the three constructors calls init(), which loads the labels and prepares
 * one shared paint.
 */
package com.zentafen.m.feature.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zentafen.m.R;

import annotations.MaybeNull;

public class DayLabelView extends View {
    /**
     * Loaded once in init(); its length sets the number of cells drawn.
     */
    private String[] weekLabels;
    private Paint paint;

    private float textSize;

    public DayLabelView(Context context) {
        super(context);
        init(context);
    }

    public DayLabelView(Context context, @MaybeNull AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Every constructor sets up the labels and the paint here.
     */
    private void init(Context context) {
        Resources resources = context.getResources();
        weekLabels = resources.getStringArray(R.array.calendar_weeks);
        // The size is 13 density-independent units converted to pixels: density 3 gives 39px.
        textSize = resources.getDisplayMetrics().density * 13;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setColor(ContextCompat.getColor(context, R.color.textColor_33));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public DayLabelView(Context context, @MaybeNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 每一格宽度的一半
        int unitWidth = getWidth() / (weekLabels.length * 2);

        // unitWidth is half a cell, found with integer division. Width 700 with 7 labels gives 50,
        // so the centres fall at 50, 150, ... 650, and any remainder pixels are left at the right.
        for (int i = 0; i < weekLabels.length; i++) {
            int textX = (2 * i + 1) * unitWidth;

            // Only the first and last columns get tips_rest. The colour is reset on every label,
            // since one paint is shared.
            if (i == 0 || i == weekLabels.length - 1) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.tips_rest));
            } else {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.textColor_33));
            }

            // The baseline at half the height plus half the text size roughly centres the text
            // vertically.
            canvas.drawText(weekLabels[i], textX, (float) getHeight() / 2 + textSize / 2, paint);
        }
    }
}
