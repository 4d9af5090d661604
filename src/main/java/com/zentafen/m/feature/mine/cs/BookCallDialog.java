/*
 * Shows a one-button dialog whose body text is the order tip of a callback item. At most one
 * dialog is tracked in a static field: create dismisses any previous dialog before storing a new
 * one, and the dismiss listener registered in onCreate resets the field to null. setItem must be
 * called before show, because onCreate reads the item only once when the dialog is first shown.
 */
package com.zentafen.m.feature.mine.cs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zentafen.m.R;
import com.calneno.common.util.DensityUtils;

/**
 * 客服 - 预约热线回电弹出框
 */
public class BookCallDialog extends Dialog {
    CSPhoneItem item;
    /**
     * Most recently created dialog, returned by getInstance; set to null by clearInstance.
     */
    private static BookCallDialog instance;

    private BookCallDialog(@NonNull Context context) {
        super(context, R.style.ZDialog_Transparent);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public static BookCallDialog getInstance() {
        return instance;
    }

    private void onSureClick(View v) {
        dismiss();
    }

    /**
     * Registered as the dismiss listener in onCreate, so a dialog that was never shown never runs
     * it.
     */
    private static void clearInstance(DialogInterface dialog) {
        BookCallDialog.instance = null;
    }
    public static BookCallDialog create(@NonNull Context context) {
        if(BookCallDialog.instance != null) {
            BookCallDialog.instance.dismiss();
        }
        BookCallDialog.instance = new BookCallDialog(context);
        return BookCallDialog.instance;
    }

    public void setItem(CSPhoneItem item) {
        this.item = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_customservice_book_call);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is the screen width minus 76dp converted to pixels, which leaves 76dp of total
        // horizontal margin.
        params.width = getContext().getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(76.0F);

        TextView contentView = findViewById(R.id.contentTv);
        TextView sureView = findViewById(R.id.sureTv);

        // With no item, the content view keeps its layout text; a null tip shows as the text
        // "null" through String.valueOf.
        if(this.item != null) {
            contentView.setText(String.valueOf(item.order_tip));
        }

        sureView.setOnClickListener(BookCallDialog.this::onSureClick);
        setOnDismissListener(BookCallDialog::clearInstance);
    }
}
