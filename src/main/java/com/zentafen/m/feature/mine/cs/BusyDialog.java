/*
 * Busy-line dialog for a hotline: the title shows the number, the body shows the busy message, and
 * two buttons either try the line anyway or open the callback booking page. A single live instance
 * is kept in a static field, replaced by create and cleared by the dismiss listener set in
 * onCreate. setItem, and optionally setBookCallItem, must be called before show, since onCreate
 * reads both once. When the booking entry is already ordered, its order tip (if not empty)
 * replaces the busy message, and the order button gets the wait label and only closes the dialog.
 */
package com.zentafen.m.feature.mine.cs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zentafen.m.R;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.DensityUtils;

import com.calneno.common.util.ContextUtils;

/**
 * 客服 - 忙线弹出框
 */
public class BusyDialog extends Dialog {
    /**
     * Callback booking entry tied to the busy line; when null, the order button only closes the
     * dialog.
     */
    private CSPhoneItem bookCallItem;
    private CSPhoneItem item;
    private static BusyDialog instance;

    private BusyDialog(@NonNull Context context) {
        super(context, R.style.ZDialog_Transparent);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public static BusyDialog getInstance() {
        return instance;
    }

    /**
     * Passes the busy line's item and URL to dialOrOpenUrl, which opens the dialer for tel URLs or
     * routes other URLs, possibly via the login prompt; item must have been set.
     */
    private void onCallClick(View v) {
        CSActionHelper.dialOrOpenUrl(getContext(), item, item.url);
        dismiss();
    }

    private void onOrderClick(View v) {
        if(bookCallItem == null) {
            dismiss();
            return;
        }
        // A callback that is already booked leaves nothing to do, so the button closes; otherwise
        // the booking URL opens and this dialog stays on screen.
        if(bookCallItem.is_ordered == 1) {
            dismiss();
        } else {
            UrlRouter.openUrl(ContextUtils.getActivity(v.getContext()), bookCallItem.url);
        }
    }

    private static void clearInstance(DialogInterface dialog) {
        BusyDialog.instance = null;
    }

    public static BusyDialog create(@NonNull Context context) {
        if(BusyDialog.instance != null) {
            BusyDialog.instance.dismiss();
        }
        BusyDialog.instance = new BusyDialog(context);
        return BusyDialog.instance;
    }

    public void setBookCallItem(CSPhoneItem bookCallItem) {
        this.bookCallItem = bookCallItem;
    }

    public void setItem(CSPhoneItem item) {
        this.item = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_customservice_busy);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getContext().getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(76.0F);

        TextView contentView = findViewById(R.id.contentTv);
        TextView titleView = findViewById(R.id.titleTv);
        TextView callView = findViewById(R.id.callTv);
        TextView orderView = findViewById(R.id.orderTv);

        if(this.item != null) {
            // Title example: "tel:123" shows "123"; a URL ending in "?callNumber=456" shows "456",
            // the text after the last occurrence; any other URL falls back to the item title.
            if(String.valueOf(this.item.url).startsWith("tel:")) {
                titleView.setText(String.valueOf(this.item.url).replace("tel:", ""));
            } else {
                int index = String.valueOf(this.item.url).lastIndexOf("callNumber=");
                if(index > -1) {
                    titleView.setText(String.valueOf(this.item.url).substring(index + "callNumber=".length()));
                } else {
                    titleView.setText(String.valueOf(this.item.title));
                }
            }
            contentView.setText(String.valueOf(this.item.busy_message));
        }
        if(this.bookCallItem != null) {
            if(this.bookCallItem.is_ordered == 1) {
                // An empty order tip keeps the busy message as the body text.
                if(!TextUtils.isEmpty(this.bookCallItem.order_tip)) {
                    contentView.setText(String.valueOf(this.bookCallItem.order_tip));
                }
                orderView.setText(R.string.customservice_call_back_wait);
            }
        }

        callView.setOnClickListener(BusyDialog.this::onCallClick);
        orderView.setOnClickListener(BusyDialog.this::onOrderClick);

        setOnDismissListener(BusyDialog::clearInstance);
    }
}
