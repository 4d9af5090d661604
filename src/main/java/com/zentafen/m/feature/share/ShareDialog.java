/*
 * Shows a share panel at the bottom of the screen, built from a list of ShareItem. onCreate
 * inflates the layout from getLayoutId, applies the optional title, and adds one row per item to
 * the items container. A row click goes through onItemClick, which dismisses the dialog and then
 * reports the row's position and item to the listener. Subclasses swap the layout through
 * getLayoutId and add their own views after super.onCreate. Set the option and listener before the
 * dialog is first shown, because onCreate reads them only once.
 */
package com.zentafen.m.feature.share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.calneno.common.util.image.ImageLoader;
import com.zentafen.m.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The share panel: a bottom sheet with one entry per ShareItem and a cancel button. A click on an
 * entry closes the panel and hands the entry to the ItemClickListener; cancel, back and a touch
 * outside cancel the dialog (its OnCancelListener runs).
 */
public class ShareDialog extends Dialog {

    public interface ItemClickListener {
        void onItemClick(Dialog dialog, int position, ShareItem item);
    }

    /**
     * Look of the panel.
     */
    public static class Option {
        /**
         * Title above the entries; null keeps the default.
         */
        public String title;
    }

    protected final Activity activity;
    private final List<ShareItem> items;
    private Option option;
    private ItemClickListener itemClickListener;

    public ShareDialog(@NonNull Activity activity, List<ShareItem> items) {
        super(activity);
        this.activity = activity;
        // A null list becomes an empty one, so onCreate needs no null check; the panel then shows
        // only its title and cancel button.
        this.items = items == null ? new ArrayList<>() : items;
    }

    public ShareDialog setOption(Option option) {
        this.option = option;
        return this;
    }

    public ShareDialog setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    /**
     * The returned layout must hold share_dialog_title, share_dialog_cancel and
     * share_dialog_items, because onCreate looks them up and uses them without null checks.
     */
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.dialog_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView; requesting it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            // The transparent window background, bottom gravity and full width let the layout's
            // own background draw the sheet edge to edge along the bottom.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView titleView = findViewById(R.id.share_dialog_title);
        // A null option or an empty title leaves the text the layout gives the title view.
        if (option != null && !TextUtils.isEmpty(option.title)) {
            titleView.setText(option.title);
        }
        // cancel(), unlike the dismiss() used for entry clicks, runs the dialog's
        // OnCancelListener.
        findViewById(R.id.share_dialog_cancel).setOnClickListener(v -> cancel());

        LinearLayout container = findViewById(R.id.share_dialog_items);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final ShareItem item = items.get(i);
            View itemView = inflater.inflate(R.layout.item_share, container, false);
            ImageView iconView = itemView.findViewById(R.id.share_item_icon);
            TextView nameView = itemView.findViewById(R.id.share_item_name);
            // With an empty icon URL, drawableId is shown directly, and nothing is shown when
            // drawableId is 0. A URL loads through ImageLoader with drawableId as placeholder and
            // error image, so a broken URL ends on the local drawable.
            if (TextUtils.isEmpty(item.icon)) {
                if (item.drawableId != 0) iconView.setImageResource(item.drawableId);
            } else {
                ImageLoader.loadContext(getContext(), item.icon)
                        .placeholder(item.drawableId)
                        .error(item.drawableId)
                        .into(iconView);
            }
            nameView.setText(item.name);
            // position is the index in items, captured for each row so every listener reports its
            // own entry.
            itemView.setOnClickListener(v -> onItemClick(position, item));
            container.addView(itemView);
        }
    }

    private void onItemClick(int position, ShareItem item) {
        // Dismissing rather than cancelling means an entry click never triggers the
        // OnCancelListener; the listener runs after the dialog has closed.
        dismiss();
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, position, item);
        }
    }
}
