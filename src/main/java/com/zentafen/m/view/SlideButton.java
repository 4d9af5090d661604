/*
 * A clickable View that keeps one boolean, open, and draws it. onMeasure asks for 48 by 28 dp
 * unless the parent dictates otherwise, and onDraw paints the track in the open or closed colour
 * with the knob at the right or left end. Touches end only in performClick, which flips open and
 * notifies OnSlideListener; setOpen only redraws.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob. A tap flips it and tells the
 * listener; {@link #setOpen(boolean)} sets it without telling.
 */
public class SlideButton extends View {

    public interface OnSlideListener {
        void onSlideChanged(boolean isOpen);
    }

    private static final int COLOR_OPEN = 0xFF2A7CF6;
    private static final int COLOR_CLOSED = 0xFFDDDDDD;
    private static final int COLOR_KNOB = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean open;
    private OnSlideListener onSlideListener;

    public SlideButton(Context context) {
        this(context, null);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.onSlideListener = listener;
    }

    public void setOpen(boolean open) {
        // Setting state here fires no callback.
        this.open = open;
        invalidate();
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the 48 by 28 dp default unless the spec is EXACTLY, or AT_MOST and
        // smaller; at density 2 the default is 96 by 56 px.
        int width = resolveSize((int) (48 * density), widthMeasureSpec);
        int height = resolveSize((int) (28 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Corner radius is half the height, which makes both ends of the track semicircles.
        float radius = height / 2f;
        track.set(0, 0, width, height);
        paint.setColor(open ? COLOR_OPEN : COLOR_CLOSED);
        canvas.drawRoundRect(track, radius, radius, paint);

        // The knob is inset by one fourteenth of the height, e.g. height 28 px gives radius 14,
        // inset 2 and knob radius 12, centred 14 px from the left edge, or from the right edge
        // when open.
        float inset = height / 14f;
        float knobRadius = radius - inset;
        float cx = open ? width - radius : radius;
        paint.setColor(COLOR_KNOB);
        canvas.drawCircle(cx, radius, knobRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled switch consumes nothing, so a tap neither flips it nor reaches
            // performClick.
            return false;
        }
        // Only the lift counts; down and move are consumed so that the up event still arrives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // super.performClick runs first, so an OnClickListener still sees the old state in isOpen.
        open = !open;
        invalidate();
        // The listener gets the new state.
        if (onSlideListener != null) {
            onSlideListener.onSlideChanged(open);
        }
        return true;
    }
}
