/*
 * Prompt that dialOrOpenUrl shows when a non-tel line is tapped without a logged-in account. One
 * button goes on with the item's URL anyway, dialing tel URLs or opening others through the
 * router; the other starts the login screen. Both buttons close the dialog. A single live instance
 * is kept statically, replaced by create and cleared by the dismiss listener set in onCreate;
 * setItem must be called before the call button is used.
 */
package com.zentafen.m.feature.mine.cs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zentafen.m.R;
import com.zentafen.m.feature.account.LoginActivity;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.DensityUtils;

import com.calneno.common.util.ContextUtils;

/**
 * 客服 - 网络电话需要提示登录
 */
public class NetworkCallLoginDialog extends Dialog {
    CSPhoneItem item;
    private static NetworkCallLoginDialog instance;

    private NetworkCallLoginDialog(@NonNull Context context) {
        super(context, R.style.ZDialog_Transparent);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public static NetworkCallLoginDialog getInstance() {
        return instance;
    }

    /**
     * Repeats the dial-or-open choice without the login check, so this button goes past the
     * prompt; with no item or an empty URL it only closes the dialog.
     */
    private void onCallClick(View v) {
        if (item != null && !TextUtils.isEmpty(item.url)) {
            if (item.url.startsWith("tel")) {
                Uri uri = Uri.parse(item.url);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                // resolveActivity skips devices with no dial handler, so no exception is raised
                // when nothing can handle the intent.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(intent);
                }
            } else {
                UrlRouter.openUrl(ContextUtils.getActivity(v.getContext()), item.url);
            }
        }

        dismiss();
    }

    private void onLoginClick(View v) {
        // The dialog closes right after login starts, whatever the login result.
        LoginActivity.start2(getContext(), "", true, false, "");
        dismiss();
    }

    private static void clearInstance(DialogInterface dialog) {
        NetworkCallLoginDialog.instance = null;
    }
    /**
     * Any previous instance is dismissed before the new one is stored, so at most one prompt is
     * tracked.
     */
    public static NetworkCallLoginDialog create(@NonNull Context context) {
        if(NetworkCallLoginDialog.instance != null) {
            NetworkCallLoginDialog.instance.dismiss();
        }
        NetworkCallLoginDialog.instance = new NetworkCallLoginDialog(context);
        return NetworkCallLoginDialog.instance;
    }

    public void setItem(CSPhoneItem item) {
        this.item = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_customservice_network_call_needlogin);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getContext().getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(76.0F);

        TextView callView = findViewById(R.id.callTv);
        TextView loginView = findViewById(R.id.loginTv);

        callView.setOnClickListener(NetworkCallLoginDialog.this::onCallClick);
        loginView.setOnClickListener(NetworkCallLoginDialog.this::onLoginClick);

        // Set on first show, and the only place the static field is reset to null.
        setOnDismissListener(NetworkCallLoginDialog::clearInstance);
    }
}
