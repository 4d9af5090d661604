/*
 * A menu of tappable rows shown as a bottom sheet, which is the default, or as a centered dialog.
 * It can have a header row without a click listener and, only in bottom-sheet mode, a cancel
 * button. Callers configure it through chained setters before show(). createContentView then
 * builds each row from its MenuItem2 and tags it with its position. onClick maps the tag back to
 * an item, moves the selection highlight and reports the position; the cancel button's tag of -1
 * marks it apart.
 */
package com.zentafen.m.view.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.zentafen.m.R;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends BaseDialog implements View.OnClickListener {

    /**
     * One row: either a view supplied by the caller, or a title plus optional styling that getView
     * turns into a TextView; a zero color, a size of zero or less and an empty title all keep the
     * theme's value.
     */
    public static class MenuItem2 extends Object {
        public View view;
        public String title = "";
        public int textColor = 0;
        public float textSize = 0;
        public int textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
        public boolean enabled = true;
        public boolean selectable = true;
        public Object tag;

        public MenuItem2() {

        }

        public MenuItem2(View view) {
            this.view = view;
        }

        public MenuItem2(String title) {
            this.title = title;
        }

        public MenuItem2(String title, boolean enabled) {
            this.title = title;
            this.enabled = enabled;
        }

        public MenuItem2(String title, @ColorInt int textColor, float textSize, boolean enabled) {
            this.title = title;
            this.textColor = textColor;
            this.textSize = textSize;
            this.enabled = enabled;
        }

        /**
         * Builds the row once and caches it, so later calls, including those from onClick, return
         * the same view that was added to the layout.
         */
        public View getView(Context context) {
            if (view == null) {
                // 创建一个菜单按钮
                TextView button = new TextView(new ContextThemeWrapper(context, R.style.ButtonMenu_Selector));
                // The 1 px bottom margin leaves a gap between stacked rows.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(50));
                lp.bottomMargin = 1;
                button.setLayoutParams(lp);
                applyStyle(button);
                view = button;
            }
            return view;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        public void applyStyle(TextView button) {
            if (!TextUtils.isEmpty(title)) {
                button.setText(title);
            }
            if (textSize > 0) {
                button.setTextSize(textSizeUnit, textSize);
            }
            if (textColor != 0) {
                button.setTextColor(textColor);
            }
            // Only ever disables; a cached button is not re-enabled here.
            if (!enabled) {
                button.setEnabled(false);
            }
        }
    }

    public interface OnMenuItemClickListener {
        void onItemClick(MenuDialog dialog, View view, int index);
    }

    /**
     * A click listener that also implements this interface is notified when the cancel button is
     * pressed.
     */
    public interface OnMenuCancelListener extends OnMenuItemClickListener {
        void onCancel();
    }

    public MenuDialog(Context context) {
        this(context, true);
    }

    public MenuDialog(Context context, boolean bottomSheet) {
        super(context, bottomSheet);
        // -1 means no row starts highlighted, and the cancel button is shown by default only in
        // bottom-sheet mode.
        this.selectedIndex = -1;
        this.showCancel = bottomSheet;
    }

    @Override
    protected View createContentView(ViewGroup root) {
        // Items must be set before show(), because onCreate builds the rows from them.
        if (items == null || items.size() == 0) {
            throw new RuntimeException("Set menu data first!");
        }

        LinearLayout lv = (LinearLayout) View.inflate(getContext(), R.layout.dialog_menu, null);

        boolean headerEnabled = headerItem != null && !TextUtils.isEmpty(headerItem.title);
        if (headerEnabled) {
            // In a centered dialog the header takes the top level 1, so the first item under it is
            // treated as a middle row.
            headerItem.getView(getContext()).getBackground().setLevel(bottomSheet ? 0 : 1);
            lv.addView(headerItem.getView(getContext()), 0);
        }
        for (int i = 0; i < items.size(); i++) {
            View button = items.get(i).getView(getContext());
            button.setSelected(i == selectedIndex);

            button.setTag(i);
            button.setOnClickListener(this);
            // Inserting at explicit positions puts the rows ahead of the inflated layout's own
            // children, with the header at 0.
            int index = headerEnabled ? i + 1 : i;
            // Centered-dialog background levels: a lone row with no header gets 3; otherwise the
            // top row gets 1, the last 2 and the rest 0, and bottom sheets use 0 throughout. Three
            // items without a header give 1, 0, 2; with a header the items give 0, 0, 2.
            if (!headerEnabled && items.size() == 1) {
                button.getBackground().setLevel(3);
            } else {
                button.getBackground().setLevel(bottomSheet ? 0 : (index == 0 ? 1 : (i != items.size() - 1 ? 0 : 2)));
            }
            lv.addView(button, index);
        }
        // 按钮
        TextView cancel = (TextView) lv.findViewById(R.id.menu_cancel_button);
        if (showCancel) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setTag(-1);
            cancel.setOnClickListener(this);
            cancel.getBackground().setLevel(bottomSheet ? 0 : 2);

            if (cancelItem != null) {
                cancelItem.applyStyle(cancel);
            }
        } else {
            cancel.setVisibility(View.GONE);
        }
        return lv;
    }

    public List<MenuItem2> getItems() {
        return items;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public MenuDialog setDismissOnSelect(boolean dismiss) {
        this.dismissOnSelect = dismiss;
        return this;
    }

    public MenuDialog setItems(List<MenuItem2> items) {
        this.items = items;
        return this;
    }

    public MenuDialog setItemTitles(List<String> titles) {
        if (titles == null) {
            this.items = null;
        } else {
            this.items = new ArrayList<>();
            for (String e : titles) {
                this.items.add(new MenuItem2(e));
            }
        }
        return this;
    }

    public MenuDialog setItemTitlesVarargs(String... titles) {
        if (titles == null) {
            this.items = null;
        } else {
            this.items = new ArrayList<>();
            for (String e : titles) {
                this.items.add(new MenuItem2(e));
            }
        }
        return this;
    }

    public MenuDialog setItemResIds(List<Integer> resIds) {
        if (resIds == null) {
            this.items = null;
        } else {
            this.items = new ArrayList<>();
            for (int resId : resIds) {
                this.items.add(new MenuItem2(getContext().getString(resId)));
            }
        }
        return this;
    }

    public MenuDialog setItemResIdsVarargs(int... resIds) {
        if (resIds == null) {
            this.items = null;
        } else {
            this.items = new ArrayList<>();
            for (int e : resIds) {
                this.items.add(new MenuItem2(getContext().getString(e)));
            }
        }
        return this;
    }

    public MenuDialog setOnItemClickListener(OnMenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public MenuDialog setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        return this;
    }

    public MenuDialog setCancelItem(boolean show, MenuItem2 item) {
        // Cancel can only be shown in bottom-sheet mode; when it is hidden, any style item passed
        // in is dropped.
        this.showCancel = bottomSheet && show;
        this.cancelItem = this.showCancel ? item : null;
        return this;
    }

    public MenuDialog setHeaderItem(MenuItem2 item) {
        this.headerItem = item;
        return this;
    }

    @Override
    public void onClick(View view) {
        // Tags come from createContentView: the row position, or -1 for cancel.
        int position = Integer.parseInt(view.getTag().toString());
        if (position < 0) {
            // cancel() rather than dismiss(), so the dialog's cancel listeners also run.
            this.cancel();
            if (this.itemClickListener != null) {
                if (this.itemClickListener instanceof OnMenuCancelListener) {
                    ((OnMenuCancelListener) this.itemClickListener).onCancel();
                }
            }
            return;
        }
        MenuItem2 item = items.get(position);
        // Disabled rows are ignored even if a click reaches them.
        if (!item.enabled) {
            return;
        }

        // The old index is range-checked because setSelectedIndex or an earlier item list may have
        // left it out of range.
        if (item.selectable) {
            // 取消原选中效果
            if (selectedIndex >= 0 && selectedIndex < items.size()) {
                items.get(selectedIndex).getView(getContext()).setSelected(false);
            }
            item.getView(getContext()).setSelected(true);
            selectedIndex = position;
        }
        // The dialog is dismissed before the listener is called.
        if (dismissOnSelect) {
            this.dismiss();
        }
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(this, view, position);
        }
    }

    /**
     * 设置标题
     */
    public MenuDialog setHeaderTitle(String title) {
        // An empty title changes nothing; a new header is disabled, 16 sp and textColor_84, and a
        // later call replaces only its title.
        if (!TextUtils.isEmpty(title)) {
            if (headerItem == null) {
                headerItem = new MenuItem2(title,
                        ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_84),
                        16, false);
            } else {
                headerItem.title = title;
            }
        }
        return this;
    }

    private List<MenuItem2> items;
    private boolean dismissOnSelect = true;
    private OnMenuItemClickListener itemClickListener;
    private int selectedIndex;
    private boolean showCancel;
    private MenuItem2 headerItem;  //标题
    private MenuItem2 cancelItem;
}
