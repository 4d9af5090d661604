/*
 * A LinearLayout, horizontal unless the orientation attribute says otherwise, that makes its
 * BadgeTabView children act like radio buttons. A child that is added gets an id if it has none,
 * and the hierarchy forwarder attaches the shared widget listener to it. When a child reports a
 * check, the layout unchecks the tab at checkedId, records the new id and notifies
 * OnCheckedChangeListener. The ignoreCheckChange flag is raised while a tab is checked or
 * unchecked from inside the layout, so the callback that change triggers returns early. A
 * checkedTab id read from XML is applied in onFinishInflate, once the children exist.
 */
package com.velbelix.badgetab;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class BadgeTabLayout extends LinearLayout {
    /**
     * Installed as the real hierarchy listener; a caller's own listener is kept inside it as its
     * delegate.
     */
    private HierarchyChangeForwarder hierarchyChangeForwarder;
    private BadgeTabView.OnCheckedChangeWidgetListener checkedChangeWidgetListener;

    /**
     * Can hold an id from XML before any child with that id has been added.
     */
    private int checkedId = View.NO_ID;

    // Suppresses re-entrant handling while the previously checked tab is being unchecked
    private boolean ignoreCheckChange = false;

    private OnCheckedChangeListener onCheckedChangeListener;

    public BadgeTabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        init();
    }

    public BadgeTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.BadgeTabLayout, defStyle, 0);

        // A result of -1 means checkedTab was not set, so checkedId stays NO_ID.
        final int value = a.getResourceId(R.styleable.BadgeTabLayout_checkedTab, -1);
        if (value != -1) {
            checkedId = value;
        }

        setOrientation(a.getInt(R.styleable.BadgeTabLayout_android_orientation, HORIZONTAL));

        a.recycle();
        init();
    }

    /**
     * Every constructor ends here, since the two-argument one delegates to the three-argument one.
     */
    private void init() {
        checkedChangeWidgetListener = new CheckedChangeWidgetListener();
        hierarchyChangeForwarder = new HierarchyChangeForwarder();
        // Calls super on purpose, because the override below would only store the forwarder as its
        // own delegate.
        super.setOnHierarchyChangeListener(hierarchyChangeForwarder);
    }

    /**
     * findViewById searches the whole subtree; a missing id or a view that is not a BadgeTabView
     * is skipped without error.
     */
    private void setChildChecked(int id, boolean checked) {
        final View checkedChild = findViewById(id);
        if (checkedChild != null && checkedChild instanceof BadgeTabView) {
            ((BadgeTabView) checkedChild).setChecked(checked);
        }
    }

    /**
     * Notifies on every call, even when the id has not changed.
     */
    private void setCheckedId(int id) {
        checkedId = id;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checkedId);
        }
    }

    @Override
    public TabLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new TabLayoutParams(getContext(), attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A child that arrives already checked takes over the selection. This runs before
        // super.addView, so the child's listener is not attached yet and its state does not change
        // here.
        if (child instanceof BadgeTabView) {
            final BadgeTabView button = (BadgeTabView) child;
            if (button.isChecked()) {
                ignoreCheckChange = true;
                if (checkedId != View.NO_ID) {
                    setChildChecked(checkedId, false);
                }
                ignoreCheckChange = false;
                setCheckedId(button.getId());
            }
        }

        super.addView(child, index, params);
    }

    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        // The forwarder passes each add and remove on to this listener after doing its own work.
        hierarchyChangeForwarder.delegate = listener;
    }

    private class CheckedChangeWidgetListener implements BadgeTabView.OnCheckedChangeWidgetListener {
        @Override
        public void onCheckedChanged(BadgeTabView buttonView, boolean isChecked) {
            // Example: tab A with id 5 is checked and tab B gets checked. The flag is raised, A is
            // unchecked, A's own callback returns early, the flag is cleared, and checkedId
            // becomes B's id.
            if (!ignoreCheckChange) {
                ignoreCheckChange = true;
                if (checkedId != NO_ID) {
                    setChildChecked(checkedId, false);
                }
                ignoreCheckChange = false;
                int id = buttonView.getId();
                setCheckedId(id);
            }
        }
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new TabLayoutParams(TabLayoutParams.WRAP_CONTENT, TabLayoutParams.WRAP_CONTENT);
    }

    public static class TabLayoutParams extends LinearLayout.LayoutParams {
        public TabLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TabLayoutParams(int width, int height) {
            super(width, height);
        }

        public TabLayoutParams(int width, int height, float initWeight) {
            super(width, height, initWeight);
        }

        public TabLayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }

        public TabLayoutParams(MarginLayoutParams source) {
            super(source);
        }

        /**
         * The base implementation throws when layout_width or layout_height is missing; here
         * either one falls back to WRAP_CONTENT.
         */
        @Override
        protected void setBaseAttributes(TypedArray a,
                                         int widthAttr, int heightAttr) {
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = LayoutParams.WRAP_CONTENT;
            }
            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = LayoutParams.WRAP_CONTENT;
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof TabLayoutParams;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(BadgeTabLayout group, int checkedId);
    }

    private class HierarchyChangeForwarder implements OnHierarchyChangeListener {
        private OnHierarchyChangeListener delegate;

        @Override
        public void onChildViewAdded(View parent, View child) {
            // An id is needed so setChildChecked can find the tab again and the listener can
            // report it.
            if (parent == BadgeTabLayout.this && child instanceof BadgeTabView) {
                int id = child.getId();
                if (id == View.NO_ID) {
                    id = View.generateViewId();
                    child.setId(id);
                }

                final BadgeTabView button = (BadgeTabView) child;
                button.setOnCheckedChangeWidgetListener(checkedChangeWidgetListener);
            }

            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (parent == BadgeTabLayout.this && child instanceof BadgeTabView) {
                ((BadgeTabView) child).setOnCheckedChangeWidgetListener(null);
            }

            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
        }
    }

    public void check(int id) {
        // Checking the tab that is already checked returns without notifying. check(NO_ID) with
        // nothing checked still reports NO_ID.
        if (id != View.NO_ID && (id == checkedId)) {
            return;
        }

        if (checkedId != View.NO_ID) {
            setChildChecked(checkedId, false);
        }

        if (id != View.NO_ID) {
            setChildChecked(id, true);
        }

        setCheckedId(id);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return BadgeTabLayout.class.getName();
    }

    public int getCheckedBadgeTabViewId() {
        return checkedId;
    }

    /**
     * Unchecks the current tab and reports NO_ID to the listener.
     */
    public void clearCheck() {
        check(View.NO_ID);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The child is checked with the flag raised. Otherwise its callback would uncheck the tab
        // at checkedId, which is this same tab. The listener is then called once.
        final int checkedId = this.checkedId;
        if (checkedId != View.NO_ID) {
            ignoreCheckChange = true;
            setChildChecked(checkedId, true);
            ignoreCheckChange = false;
            setCheckedId(this.checkedId);
        }
    }

    /**
     * Also fires for selections made through addView and at inflation, not only for user taps.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }
}
