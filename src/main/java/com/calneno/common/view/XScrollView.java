/*
 * Subclasses ScrollView only to pass each scroll change to one listener, with this view as the
 * first argument so a handler needs no cast.
 */
package com.calneno.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling to a listener typed with the view itself.
 */
public class XScrollView extends ScrollView {

    /** Told of each scroll change, with the new and old scroll positions. */
    public interface OnScrollChangedListener {
        void onScrollChanged(XScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    /**
     * A single listener; setting another replaces it, and null stops the callbacks.
     */
    private OnScrollChangedListener onScrollChangedListener;

    public XScrollView(Context context) {
        super(context);
    }

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Overloads View's own setOnScrollChangeListener by parameter type rather than overriding it,
     * so a listener set through View is still called too.
     */
    public void setOnScrollChangeListener(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the view's own scroll handling is done before the listener sees the
        // positions.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
