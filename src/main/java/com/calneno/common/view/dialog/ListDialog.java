/*
 * Shows a bottom-anchored dialog whose rows are built in code when the dialog is first created. It
 * has an optional grey title, a scrolling white list of items split by one-pixel dividers, and a
 * separate cancel row below. Title, items and listener are stored by chained setters and read in
 * onCreate, so they should be set before the first show. A row click dismisses the dialog and then
 * reports the row's index; the cancel row, a touch outside and the back key cancel it.
 */
package com.calneno.common.view.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of choices at the bottom of the screen, with an optional title and a cancel row.
 * Choosing an item dismisses the dialog and tells the listener its index; the cancel row and the
 * back key cancel it.
 */
public class ListDialog extends AppCompatDialog {

    /** Told which item was chosen. */
    public interface ItemSelectListener {
        void onItemSelect(ListDialog dialog, int which);
    }

    /**
     * The dialog's own copy of the items, so later changes to the caller's list don't affect it.
     */
    private final List<String> items = new ArrayList<>();
    private CharSequence titleText;
    private ItemSelectListener itemSelectListener;

    public ListDialog(Activity activity) {
        super(activity);
        // Must be requested before any content is set; it removes the title area so only the
        // custom rows show.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public ListDialog setTitleText(CharSequence title) {
        this.titleText = title;
        return this;
    }

    public ListDialog setItems(String[] items) {
        // A null array throws from Arrays.asList; an empty one gives a dialog with only the cancel
        // row.
        return setItemList(Arrays.asList(items));
    }

    public ListDialog setItemList(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        return this;
    }

    public ListDialog setOnItemSelectListener(ItemSelectListener listener) {
        this.itemSelectListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getContext().getResources().getDisplayMetrics().density;
        int rowHeight = (int) (52 * density);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF5F5F5);

        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(titleText)) {
            TextView title = createRow(titleText, 0xFF999999, 13);
            list.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            list.addView(createDivider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        for (int i = 0; i < items.size(); i++) {
            // Copied into an effectively final local so each click handler reports its own row's
            // index.
            final int index = i;
            TextView row = createRow(items.get(i), 0xFF333333, 16);
            row.setOnClickListener(v -> {
                // Dismisses before calling the listener, so the dialog is already closing when the
                // listener runs.
                dismiss();
                if (itemSelectListener != null) {
                    itemSelectListener.onItemSelect(this, index);
                }
            });
            // Dividers go only between items, never above the first item (the title adds its own)
            // or after the last one.
            if (i > 0) {
                list.addView(createDivider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        // Zero height with weight 1 gives the scroll view the height left after the cancel row, so
        // a long list scrolls while the cancel row keeps its fixed height.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView cancel = createRow(getContext().getString(android.R.string.cancel), 0xFF333333, 16);
        cancel.setBackgroundColor(Color.WHITE);
        cancel.setOnClickListener(v -> cancel());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        // The 8dp gap shows the root's grey background between the list and the cancel row.
        cancelParams.topMargin = (int) (8 * density);
        root.addView(cancel, cancelParams);
        setContentView(root);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background removes the dialog frame, so the grey root spans the
            // full width at the bottom of the screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        // A touch outside the content cancels the dialog, as the cancel row does.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Builds a centred text row; callers set its height through layout params.
     */
    private TextView createRow(CharSequence text, int color, int sizeSp) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        row.setGravity(Gravity.CENTER);
        return row;
    }

    private View createDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(0xFFEEEEEE);
        return divider;
    }
}
