/*
 * Builds a centred vertical page in code, a grey hint above a blue reload text, and routes taps on
 * either the text or the page itself to a single ErrorPageListener. With no listener set, taps do
 * nothing, and setting one replaces the previous one.
 */
package com.zentafen.m.network;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentafen.m.R;

/**
 * The page shown in place of content that could not be loaded: a hint and a reload button. A tap
 * on the button (or anywhere on the page) asks the listener to load again. Usable straight from a
 * layout, or through a ViewStub with android:layout="@layout/layout_net_error_page".
 */
public class NetErrorPage extends LinearLayout {

    public interface ErrorPageListener {
        void onReload(View view);
    }

    private ErrorPageListener listener;

    public NetErrorPage(Context context) {
        this(context, null);
    }

    /**
     * Layout inflation calls this two-argument form; the one-argument form passes null attributes.
     */
    public NetErrorPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Clickable so the page takes touches itself instead of letting them fall through to views
        // behind it.
        setClickable(true);

        TextView tip = new TextView(context);
        tip.setText(R.string.net_error_page_tip);
        tip.setTextColor(Color.parseColor("#FF666666"));
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tip.setGravity(Gravity.CENTER);
        addView(tip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView reload = new TextView(context);
        reload.setText(R.string.net_error_page_reload);
        reload.setTextColor(Color.parseColor("#FF3488EE"));
        reload.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // 12dp in pixels for this screen: at density 2.0 this is 24, giving 48px left and right
        // and 24px top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        reload.setPadding(padding * 2, padding, padding * 2, padding);
        reload.setOnClickListener(this::reload);
        addView(reload, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(this::reload);
    }

    public void setOnErrorPageListener(ErrorPageListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped view: the reload text when it was hit, since its own listener takes that
     * click, otherwise the page itself.
     */
    private void reload(View view) {
        if (listener != null) {
            listener.onReload(view);
        }
    }
}
