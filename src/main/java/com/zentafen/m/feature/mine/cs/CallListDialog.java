/*
 * Dialog that lists customer-service lines in a RecyclerView, with type 1 (online) rows and phone
 * rows drawn by different holders. A single instance is tracked in a static field: create replaces
 * any previous one, dismissal clears it, dismissCurrent closes it when a follow-up dialog opens,
 * and updateItems pushes new data into a list that is showing. setItems must be called before
 * show, since onCreate hands the list to the adapter once.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.m.R;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.widget.recyclerview.TalentSupportAdapter;

import java.util.List;

/**
 * 客服 - 线路列表
 */
public class CallListDialog extends Dialog {
    private List<CSPhoneItem> items;
    private static CallListDialog instance;

    private CallListDialog(@NonNull Context context) {
        super(context, R.style.ZDialog_Transparent);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Called by CSActionHelper after it opens a follow-up dialog, so the list does not stay behind
     * it.
     */
    public static void dismissCurrent() {
        if(instance != null && instance.isShowing()) {
            instance.dismiss();
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private static void clearInstance(DialogInterface dialog) {
        CallListDialog.instance = null;
    }

    public static CallListDialog create(@NonNull Context context) {
        if(CallListDialog.instance != null) {
            CallListDialog.instance.dismiss();
        }
        CallListDialog.instance = new CallListDialog(context);
        return CallListDialog.instance;
    }

    /**
     * Returns true only when a dialog is showing and its adapter took the list; returns false when
     * none is showing or when any Throwable is caught, for example if the view or adapter lookup
     * fails.
     */
    public static boolean updateItems(List<CSPhoneItem> items) {
        if(instance == null || !instance.isShowing()) {
            return false;
        }

        try {
            instance.items = items;
            RecyclerView listView = instance.findViewById(R.id.listRv);
            ((TalentSupportAdapter) listView.getAdapter()).setData(items);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setItems(List<CSPhoneItem> items) {
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_customservice_call);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Fixed 327dp width, unlike the other dialogs here, which subtract 76dp from the screen
        // width.
        params.width = DensityUtils.dp2px(327.0F);

        RecyclerView listView = findViewById(R.id.listRv);
        TextView cancelView = findViewById(R.id.cancelTv);

        listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        TalentSupportAdapter adapter = new TalentSupportAdapter();
        // Type 1, set by CSHotlineInfo.getAllLines on the online entry, uses the online holder;
        // the second registration is given no type.
        adapter.register(CSPhoneOnlineHolder.class, 1);
        adapter.register(CSPhoneCallHolder.class);
        listView.setAdapter(adapter);

        adapter.setData(items);

        cancelView.setOnClickListener(CallListDialog.this::onCancelClick);
        setOnDismissListener(CallListDialog::clearInstance);
    }
}
