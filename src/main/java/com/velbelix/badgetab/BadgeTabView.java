/*
 * Builds a tab out of three child views created in code: an icon centred at the top, a single-line
 * title below it, and a badge pinned to the icon's top right corner. All three are styled from
 * BadgeTabView attributes, with coded defaults where an attribute is missing. The checked flag
 * drives the selected state of the tab; because icon and title duplicate the parent's state, their
 * selectors follow it. The tab's own drawable state also gains state_checked. A click only ever
 * checks the tab, never unchecks it, and each real change goes once to the widget listener that
 * the owning layout installs.
 */
package com.velbelix.badgetab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * One tab of a {@link BadgeTabLayout}: an icon with a title below it and a badge at the icon's top
 * right. Like a radio button it becomes checked when clicked (unless checkedOnClick is off) and
 * shows the checked state as the selected state of its views, so state lists for icon and title
 * follow it. Its layout tells the group of each change of the checked state.
 */
public class BadgeTabView extends RelativeLayout implements Checkable {

    /** Told when the tab's checked state changes. */
    public interface OnCheckedChangeWidgetListener {
        /**
         * Called after the new state is already stored and drawn, so isChecked on buttonView
         * already returns isChecked.
         */
        void onCheckedChanged(BadgeTabView buttonView, boolean isChecked);
    }

    private final ImageView iconView;
    private final TextView textView;
    private final TextView badgeView;

    /**
     * Backing value for isChecked; setChecked also mirrors it into the selected state.
     */
    private boolean checked;
    private boolean checkedOnClick = true;
    /**
     * True while the listener runs; a setChecked call made from inside the listener still updates
     * the state but is not passed back to the listener.
     */
    private boolean broadcasting;
    private OnCheckedChangeWidgetListener onCheckedChangeWidgetListener;

    public BadgeTabView(Context context) {
        this(context, null);
    }

    public BadgeTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read with R.style.BadgeTabView as the default style. The children are created
     * in the order icon, title, badge, because the rules of title and badge point at the icon's
     * id. The initial check comes last, after recycle, so the children already exist when
     * setSelected reaches them.
     */
    public BadgeTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BadgeTabView, defStyleAttr, R.style.BadgeTabView);

        iconView = new ImageView(context);
        iconView.setId(R.id.BadgeTabLayout_icon);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon takes the tab's pressed and selected states, so a selector drawable on it
        // follows the checked tab.
        iconView.setDuplicateParentStateEnabled(true);
        Drawable src = a.getDrawable(R.styleable.BadgeTabView_src);
        if (src != null) {
            iconView.setImageDrawable(src);
        }
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(CENTER_HORIZONTAL);
        iconParams.addRule(ALIGN_PARENT_TOP);
        // Icon margins default to 6dp on top only; for example, at density 2 that is 12px.
        applyMargins(a, iconParams, R.styleable.BadgeTabView_src_margin, R.styleable.BadgeTabView_src_marginLeft,
                R.styleable.BadgeTabView_src_marginTop, R.styleable.BadgeTabView_src_marginRight,
                R.styleable.BadgeTabView_src_marginBottom, (int) (6 * density));
        addView(iconView, iconParams);

        textView = new TextView(context);
        textView.setId(R.id.BadgeTabLayout_text);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setDuplicateParentStateEnabled(true);
        textView.setText(a.getText(R.styleable.BadgeTabView_text));
        ColorStateList textColor = a.getColorStateList(R.styleable.BadgeTabView_textColor);
        if (textColor != null) {
            textView.setTextColor(textColor);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                a.getDimension(R.styleable.BadgeTabView_textSize, 10 * getResources().getDisplayMetrics().scaledDensity));
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(CENTER_HORIZONTAL);
        textParams.addRule(BELOW, R.id.BadgeTabLayout_icon);
        applyMargins(a, textParams, R.styleable.BadgeTabView_text_margin, R.styleable.BadgeTabView_text_marginLeft,
                R.styleable.BadgeTabView_text_marginTop, R.styleable.BadgeTabView_text_marginRight,
                R.styleable.BadgeTabView_text_marginBottom, (int) (2 * density));
        addView(textView, textParams);

        badgeView = new TextView(context);
        badgeView.setId(R.id.BadgeTabLayout_badge);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setSingleLine(true);
        badgeView.setIncludeFontPadding(false);
        Drawable badgeBackground = a.getDrawable(R.styleable.BadgeTabView_badge_background);
        // Without a badge_background attribute the badge uses the library's shape_bg_badge
        // drawable.
        badgeView.setBackground(badgeBackground != null ? badgeBackground
                : getResources().getDrawable(R.drawable.shape_bg_badge, context.getTheme()));
        badgeView.setTextColor(a.getColor(R.styleable.BadgeTabView_badge_textColor, 0xffffffff));
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                a.getDimension(R.styleable.BadgeTabView_badge_textSize, 9 * getResources().getDisplayMetrics().scaledDensity));
        CharSequence badgeText = a.getText(R.styleable.BadgeTabView_badge_text);
        badgeView.setText(badgeText);
        // An empty badge is a dot with a default minimum of 8dp square. A badge with text defaults
        // to 14dp and gets 3dp of side padding so the text fits.
        int minWH = a.getDimensionPixelSize(TextUtils.isEmpty(badgeText)
                ? R.styleable.BadgeTabView_badge_minWH : R.styleable.BadgeTabView_badge_minWH_withText,
                (int) ((TextUtils.isEmpty(badgeText) ? 8 : 14) * density));
        badgeView.setMinWidth(minWH);
        badgeView.setMinHeight(minWH);
        int padding = TextUtils.isEmpty(badgeText) ? 0 : (int) (3 * density);
        badgeView.setPadding(padding, 0, padding, 0);
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeParams.addRule(ALIGN_TOP, R.id.BadgeTabLayout_icon);
        badgeParams.addRule(RIGHT_OF, R.id.BadgeTabLayout_icon);
        applyMargins(a, badgeParams, R.styleable.BadgeTabView_badge_margin, R.styleable.BadgeTabView_badge_marginLeft,
                R.styleable.BadgeTabView_badge_marginTop, R.styleable.BadgeTabView_badge_marginRight,
                R.styleable.BadgeTabView_badge_marginBottom, 0);
        // Pulling the badge back by half its minimum size centres it on the icon's top right
        // corner. At a minWH of 16px, the badge starts 8px left of the icon's right edge and 8px
        // above its top, so a 16px dot sits half over the corner. These amounts are subtracted
        // from any margins set by attributes.
        badgeParams.leftMargin -= minWH / 2;
        badgeParams.topMargin -= minWH / 2;
        // The badge is hidden by default and takes no space while GONE.
        badgeView.setVisibility(a.getBoolean(R.styleable.BadgeTabView_badge_visible, false) ? VISIBLE : GONE);
        addView(badgeView, badgeParams);

        checkedOnClick = a.getBoolean(R.styleable.BadgeTabView_checkedOnClick, true);
        boolean initiallyChecked = a.getBoolean(R.styleable.BadgeTabView_checked, false);
        a.recycle();
        // No listener is set yet during construction, so an initial check only updates the state
        // and tells nobody.
        if (initiallyChecked) {
            setChecked(true);
        }
    }

    /**
     * The all attribute is applied first as a base for every side, with -1 standing for unset;
     * when it is absent, only the top gets defTop and the other sides stay 0. The per-side
     * attributes then override that base. For example, with no margin and a marginLeft of 4px on
     * the icon, the result is left 4px, top 6dp, and right and bottom 0.
     */
    private static void applyMargins(TypedArray a, MarginLayoutParams params, int all, int left, int top,
                                     int right, int bottom, int defTop) {
        int m = a.getDimensionPixelSize(all, -1);
        if (m >= 0) {
            params.setMargins(m, m, m, m);
        } else {
            params.topMargin = defTop;
        }
        params.leftMargin = a.getDimensionPixelSize(left, params.leftMargin);
        params.topMargin = a.getDimensionPixelSize(top, params.topMargin);
        params.rightMargin = a.getDimensionPixelSize(right, params.rightMargin);
        params.bottomMargin = a.getDimensionPixelSize(bottom, params.bottomMargin);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTextView() {
        return textView;
    }

    /** Whether a click checks the tab; when off, clicks only reach the click listener. */
    public void setCheckedOnClick(boolean checkedOnClick) {
        this.checkedOnClick = checkedOnClick;
    }

    public boolean isCheckedOnClick() {
        return checkedOnClick;
    }

    /**
     * Package-private: the tab holds a single listener, and setting a new one replaces the old.
     */
    void setOnCheckedChangeWidgetListener(OnCheckedChangeWidgetListener listener) {
        this.onCheckedChangeWidgetListener = listener;
    }

    /**
     * Checks an unchecked tab before super runs the click listener, so the listener already sees
     * the checked state. Clicking a checked tab changes nothing, and with checkedOnClick off only
     * the listener runs.
     */
    @Override
    public boolean performClick() {
        if (checkedOnClick && !checked) {
            setChecked(true);
        }
        return super.performClick();
    }

    /**
     * Equal values return early, so repeating a state neither redraws nor notifies. setSelected
     * spreads the state to the children that duplicate parent state, and refreshDrawableState
     * rebuilds this view's own state through onCreateDrawableState.
     */
    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        setSelected(checked);
        refreshDrawableState();
        // Avoids telling the group again when it unchecks this tab from inside the callback.
        if (broadcasting) {
            return;
        }
        broadcasting = true;
        if (onCheckedChangeWidgetListener != null) {
            onCheckedChangeWidgetListener.onCheckedChanged(this, checked);
        }
        broadcasting = false;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Unlike a click, toggle can also uncheck the tab.
        setChecked(!checked);
    }

    /**
     * The state added to the tab's drawable state while it is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Accessibility services see this class name as the widget type.
        return BadgeTabView.class.getName();
    }
}
