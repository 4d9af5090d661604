/*
 * An image view forced to be square: after the normal measure, it sets the height to the measured
 * width, so the width decides both sides.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MyPhotoView extends AppCompatImageView {
    public MyPhotoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measure must run first so getMeasuredWidth holds this pass's width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // 设置成正方形的view
        setMeasuredDimension(width, width);
    }

    public MyPhotoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyPhotoView(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);
    }
}
