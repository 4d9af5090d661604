/*
 * Warning shown before acting on a line whose item carries a warning. The title shows the number
 * taken from the URL, the body shows the warning message, and up to two buttons take their labels
 * from the warning's actions; each button passes a URL to dialOrOpenUrl and closes the dialog. A
 * single live instance is kept in a static field, replaced by create and cleared on dismiss.
 * setItem with an item whose warning is not null must be called before show, because onCreate
 * reads item.warning right away.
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
 * 客服 - 警告提示弹出框
 */
public class WarningDialog extends Dialog {
    private CSPhoneItem item;
    private static WarningDialog instance;

    private WarningDialog(@NonNull Context context) {
        super(context, R.style.ZDialog_Transparent);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public static WarningDialog getInstance() {
        return instance;
    }

    private static void clearInstance(DialogInterface dialog) {
        WarningDialog.instance = null;
    }

    /**
     * Goes on with the line's own URL, so this button dials or opens the line itself.
     */
    private void onNegativeClick(View v) {
        CSActionHelper.dialOrOpenUrl(getContext(), item, item.url);
        dismiss();
    }

    /**
     * Follows the URL of the positive action; it is wired only when positiveBtn is not null.
     */
    private void onPositiveClick(View v) {
        CSActionHelper.dialOrOpenUrl(getContext(), item, item.warning.positiveBtn.url);
        dismiss();
    }

    public static WarningDialog create(@NonNull Context context) {
        if(WarningDialog.instance != null) {
            WarningDialog.instance.dismiss();
        }
        WarningDialog.instance = new WarningDialog(context);
        return WarningDialog.instance;
    }

    public void setItem(CSPhoneItem item) {
        this.item = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_customservice_warning);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getContext().getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(76.0F);

        TextView contentView = findViewById(R.id.contentTv);
        TextView titleView = findViewById(R.id.titleTv);
        TextView textView1 = findViewById(R.id.textTv1);
        TextView textView2 = findViewById(R.id.textTv2);

        setOnDismissListener(WarningDialog::clearInstance);

        // CSActionHelper opens this dialog only for items whose warning is not null, which this
        // line relies on.
        CSPhoneItem.Warning warning = item.warning;

        // Same title rule as BusyDialog: "tel:123" shows "123", text after the last "callNumber="
        // comes next, and the item title is the fallback.
        if(String.valueOf(item.url).startsWith("tel:")) {
            titleView.setText(String.valueOf(item.url).replace("tel:", ""));
        } else {
            int index = String.valueOf(item.url).lastIndexOf("callNumber=");
            if(index > -1) {
                titleView.setText(String.valueOf(item.url).substring(index + "callNumber=".length()));
            } else {
                titleView.setText(String.valueOf(item.title));
            }
        }

        contentView.setText(warning.message);

        // A missing action leaves its button with the layout text and no click handler.
        if(warning.negativeBtn != null) {
            textView1.setText(warning.negativeBtn.text);
            textView1.setOnClickListener(WarningDialog.this::onNegativeClick);
        }

        if(warning.positiveBtn != null) {
            textView2.setText(warning.positiveBtn.text);
            textView2.setOnClickListener(WarningDialog.this::onPositiveClick);
        }
    }
}
