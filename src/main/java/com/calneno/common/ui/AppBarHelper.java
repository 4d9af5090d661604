/*
 * Builds a vertical layout with a white toolbar at the top and places a page's content below it to
 * fill the remaining height. A page creates one helper for its view, calls wrap once with its
 * content and uses the returned layout as that view. The toolbar stays reachable afterwards for
 * titles and listeners.
 */
package com.calneno.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calneno.common.view.CommonToolbar;

/**
 * Builds the common app bar of a page and puts the page's content below it.
 */
public class AppBarHelper {

    /**
     * Holds the toolbar first and, after wrap, the content second.
     */
    private final LinearLayout rootView;
    private final CommonToolbar toolbar;

    public AppBarHelper(Context context) {
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        toolbar = new CommonToolbar(context);
        toolbar.setBackgroundColor(Color.WHITE);
        // The height comes from the theme, so the bar matches the platform's action bar size.
        rootView.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getActionBarSize(context)));
    }

    /**
     * Reads actionBarSize from the context's theme. When the theme leaves it unset, the read gives
     * 0 and 48dp is used instead, for example 144 pixels at density 3.
     */
    private static int getActionBarSize(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        try {
            int size = a.getDimensionPixelSize(0, 0);
            return size > 0 ? size : (int) (48 * context.getResources().getDisplayMetrics().density);
        } finally {
            a.recycle();
        }
    }

    /**
     * Returns the layout holding the bar above the given content, to be set as the page's view.
     */
    public View wrap(View content) {
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        // Height 0 with weight 1 makes the content take all the height the toolbar leaves. Only
        // the content's inflated margins are carried over, not its own width and height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            params.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
        }
        rootView.addView(content, params);
        return rootView;
    }

    /** The bar itself (the toolbar). */
    public View getBarView() {
        return toolbar;
    }

    public CommonToolbar getToolbar() {
        return toolbar;
    }

    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }
}
