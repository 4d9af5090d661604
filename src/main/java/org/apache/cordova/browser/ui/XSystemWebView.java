/*
 * Adds a single, replaceable scroll listener to SystemWebView. The listener is called after the
 * base class has handled each scroll change, with the new and old offsets.
 */
package org.apache.cordova.browser.ui;

import android.content.Context;
import android.util.AttributeSet;

import org.apache.cordova.engine.SystemWebView;

/**
 * Cordova's web view with a scroll listener that gets the web view itself (the app fades its top
 * bar with the page's scroll).
 */
public class XSystemWebView extends SystemWebView {

    private OnScrollChangeListener scrollChangeListener;

    public XSystemWebView(Context context) {
        super(context);
    }

    public XSystemWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overloads View.setOnScrollChangeListener with this class's own listener type, so both kinds
     * can be set at once; passing null stops these calls.
     */
    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            // l and t are the new horizontal and vertical scroll offsets in pixels, and oldl and
            // oldt the previous ones.
            scrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangeListener {
        void onScrollChange(XSystemWebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}
