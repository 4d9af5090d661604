/*
 * A View that draws a column of index labels and turns touches into index selections. onDraw
 * splits the padded height into equal cells, one per label. onTouchEvent maps each down or move
 * position to a cell through selectAt, which updates currentIndex, the overlay TextView and the
 * listener only when the cell changes. Up or cancel clears the selection and hides the overlay.
 * setOverlayView and setOnIndexChangeListener return this, so they can be chained.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Vertical index strip ("常", A to Z, "#") beside the dialing-code list. Touching or sliding over
 * it reports the index under the finger once per change and shows it in the overlay view; lifting
 * the finger hides the overlay.
 */
public class SideIndexBar extends View {

    public interface OnIndexChangeListener {
        void onIndexChanged(CharSequence index, int position);
    }

    private static final String[] DEFAULT_INDEXES = {"常", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * A mutable copy of DEFAULT_INDEXES. onDraw and selectAt both read it, so cell i always shows
     * and reports indexes.get(i).
     */
    private final List<String> indexes = new ArrayList<>(Arrays.asList(DEFAULT_INDEXES));
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textColor = Color.parseColor("#666E7C");
    private int selectedTextColor = Color.parseColor("#576CBA");
    /**
     * -1 means no cell is selected; onDraw then draws every label in textColor.
     */
    private int currentIndex = -1;
    private TextView overlayView;
    private OnIndexChangeListener listener;

    public SideIndexBar(Context context) {
        this(context, null);
    }

    public SideIndexBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 11 sp converted to pixels with the display metrics, so the labels follow the font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The overlay shows the touched index and is hidden until the first touch.
     */
    public SideIndexBar setOverlayView(TextView overlayView) {
        this.overlayView = overlayView;
        if (overlayView != null) {
            overlayView.setVisibility(GONE);
        }
        return this;
    }

    public SideIndexBar setOnIndexChangeListener(OnIndexChangeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = indexes.size();
        if (count == 0) {
            return;
        }
        // Each label gets an equal share of the padded height, e.g. 560 px over 28 labels gives 20
        // px cells.
        float cellHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / count;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres the font box in the cell. fm.top is negative, so a 20 px cell with top -12 and
        // bottom 3 puts the baseline 14.5 px below the cell top.
        float baselineOffset = (cellHeight - fm.bottom - fm.top) / 2;
        // Horizontal centre of the padded area; the paint's CENTER alignment centres each label on
        // it.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == currentIndex ? selectedTextColor : textColor);
            canvas.drawText(indexes.get(i), x, getPaddingTop() + cellHeight * i + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Down and move both go through selectAt. Returning true keeps the rest of the
                // gesture coming to this view.
                selectAt(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing currentIndex makes the next touch report its cell again, even the same
                // one.
                currentIndex = -1;
                if (overlayView != null) {
                    overlayView.setVisibility(GONE);
                }
                invalidate();
                // performClick runs only on a real lift, not on cancel, so click listeners see one
                // click per completed touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void selectAt(float y) {
        int count = indexes.size();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or with no labels, there is no cell to map to.
        if (count == 0 || height <= 0) {
            return;
        }
        // Maps the finger to a cell, e.g. y 100 with no padding, 28 labels and 560 px gives 100 *
        // 28 / 560 = 5, the label "E". Positions above or below the strip clamp to the first or
        // last label.
        int index = (int) ((y - getPaddingTop()) * count / height);
        if (index < 0) {
            index = 0;
        } else if (index >= count) {
            index = count - 1;
        }
        // A cell is reported once while the finger stays in it, not on every move event.
        if (index == currentIndex) {
            return;
        }
        currentIndex = index;
        String text = indexes.get(index);
        if (overlayView != null) {
            overlayView.setText(text);
            overlayView.setVisibility(VISIBLE);
        }
        invalidate();
        // The listener gets the label text and its position in indexes.
        if (listener != null) {
            listener.onIndexChanged(text, index);
        }
    }
}
