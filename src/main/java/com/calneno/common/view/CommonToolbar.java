/*
 * Builds a toolbar holding a back icon and a single-line title, both added as child views in the
 * constructor. The title lives in its own centred text view. Toolbar's title methods are
 * redirected to that view once it exists, so setTitle and getTitle keep working for callers.
 */
package com.calneno.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.calneno.common.R;

/**
 * The toolbar of the common app bar: a back button on the start side and a title centred in the
 * bar, whatever the width of the other views.
 */
public class CommonToolbar extends Toolbar {

    private final ImageView backView;
    private final TextView titleView;

    public CommonToolbar(Context context) {
        this(context, null);
    }

    public CommonToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Zero insets let the back view sit at the very start edge instead of after Toolbar's
        // default content inset.
        setContentInsetsRelative(0, 0);
        float density = getResources().getDisplayMetrics().density;

        backView = new ImageView(context);
        backView.setImageResource(R.drawable.icon_back);
        backView.setScaleType(ImageView.ScaleType.CENTER);
        // 48dp wide and the full bar height, with the icon centred in that area.
        int backSize = (int) (48 * density);
        LayoutParams backParams = new LayoutParams(backSize, LayoutParams.MATCH_PARENT);
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        addView(backView, backParams);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(0xff333333);
        titleView.setTypeface(Typeface.DEFAULT);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centre gravity on Toolbar params places the title in the middle of the whole bar, not in
        // the space left after the back view.
        titleParams.gravity = Gravity.CENTER;
        addView(titleView, titleParams);
    }

    public ImageView getBackView() {
        return backView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Toolbar's constructor may set a title from its style before the title view exists.
        if (titleView == null) {
            super.setTitle(title);
        } else {
            titleView.setText(title);
        }
    }

    @Override
    public CharSequence getTitle() {
        // Mirrors setTitle: before the title view exists the text is Toolbar's own; afterwards
        // setTitle no longer reaches Toolbar, so the text is read from the view.
        return titleView == null ? super.getTitle() : titleView.getText();
    }
}
