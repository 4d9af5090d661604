/*
 * Turns a JSON description of top-bar buttons into views. setData parses and filters the list, and
 * attach fills the main container, and the transparent one when given, with a fresh view per
 * button. Call with before attach, because every view is created from that Activity. The listener
 * is read at click time, so it may be set after attach.
 */
package com.zentafen.m.feature.topbar;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.image.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentafen.m.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the top bar's right buttons from a page's JSON array, e.g.
 * [{"icon":"https://..","width":24,"height":24},{"text":"保存","textColor":"#2871F7"}]: a button
 * with an icon shows the icon (width and height in dp, 24 when absent), else its text. The buttons
 * replace what the container held; the transparent top bar's container, when set, gets the same
 * buttons. A click reports the button, its index and whether it sits on the transparent bar.
 */
public class RightButtonsBuilder {
    private static final int DEFAULT_ICON_DP = 24;

    public interface OnButtonClickListener {
        void onButtonClick(View view, Button button, int index, boolean transparent);
    }

    /**
     * One button as the page describes it.
     */
    public static class Button {
        public String icon;
        public String text;
        public String textColor;
        public int width;
        public int height;
    }

    private Activity activity;
    /**
     * Never null: setData always installs a new list, so calling attach before setData only clears
     * the containers.
     */
    private List<Button> buttons = new ArrayList<>();
    private OnButtonClickListener listener;
    private LinearLayout transparentContainer;

    public RightButtonsBuilder with(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * An empty or unreadable array gives no buttons.
     */
    public RightButtonsBuilder setData(String json) {
        List<Button> parsed = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                // Malformed JSON makes Gson throw a RuntimeException subtype; it is caught, so bad
                // input ends as an empty list rather than a crash.
                parsed = new Gson().fromJson(json, new TypeToken<List<Button>>() {
                }.getType());
            } catch (RuntimeException e) {
                parsed = null;
            }
        }
        buttons = new ArrayList<>();
        if (parsed != null) {
            for (Button button : parsed) {
                // Null entries are dropped, so the indexes reported to the listener count only the
                // kept buttons. For example, [null,{"text":"a"}] gives one button, at index 0.
                if (button != null) buttons.add(button);
            }
        }
        return this;
    }

    public RightButtonsBuilder setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    public RightButtonsBuilder setTransparentContainer(LinearLayout container) {
        this.transparentContainer = container;
        return this;
    }

    public void attach(LinearLayout container) {
        fill(container, false);
        if (transparentContainer != null) {
            fill(transparentContainer, true);
        }
    }

    private void fill(LinearLayout container, boolean transparent) {
        // Clearing first makes repeated attach calls show each button once, not once per call.
        container.removeAllViews();
        for (int i = 0; i < buttons.size(); i++) {
            final int index = i;
            final Button button = buttons.get(i);
            // The icon wins over the text: a button with both shows only the icon.
            final View view = TextUtils.isEmpty(button.icon) ? createText(button) : createIcon(button);
            view.setOnClickListener(v -> {
                if (listener != null) listener.onButtonClick(v, button, index, transparent);
            });
            container.addView(view);
        }
    }

    private View createIcon(Button button) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The view is as wide as the top bar is high and fills the bar's height; the bitmap inside
        // it is sized separately below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.app_topbar_height), ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        // A width or height of 0 or less falls back to 24 dp. For example, {"width":32} loads a 32
        // by 24 dp icon, converted to pixels by DensityUtils.dp2px.
        int width = DensityUtils.dp2px(button.width > 0 ? button.width : DEFAULT_ICON_DP);
        int height = DensityUtils.dp2px(button.height > 0 ? button.height : DEFAULT_ICON_DP);
        ImageLoader.loadContext(activity, button.icon).override(width, height).into(imageView);
        return imageView;
    }

    private View createText(Button button) {
        TextView textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);
        // Short labels still get a touch target as wide as the top bar is high; longer text widens
        // the view.
        textView.setMinWidth(activity.getResources().getDimensionPixelSize(R.dimen.app_topbar_height));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(lp);
        textView.setText(button.text);
        if (!TextUtils.isEmpty(button.textColor)) {
            try {
                // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few colour names, and throws
                // for anything else, such as "#12".
                textView.setTextColor(Color.parseColor(button.textColor));
            } catch (IllegalArgumentException ignored) {
                // an unreadable colour keeps the default
            }
        }
        return textView;
    }
}
