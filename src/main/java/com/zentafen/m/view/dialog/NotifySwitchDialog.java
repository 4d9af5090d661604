/*
 * A full-screen prompt offering to turn on notifications, which showNotifySwitchDialog shows at
 * most once. Only its two buttons close it: the open button dismisses it and opens notification
 * settings through PermissionBuilder, and the close button just dismisses it. Every dismissal
 * posts HomeTab(6) on the default EventBus.
 */
package com.zentafen.m.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.zentafen.m.R;
import com.zentafen.m.feature.home.HomeTab;
import com.zentafen.app.util.Image.ImageBlurUtils;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.util.SpUtil;
import com.calneno.push.PushManager;

import org.greenrobot.eventbus.EventBus;

public final class NotifySwitchDialog extends BaseDialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    private Context context;

    public static boolean showNotifySwitchDialog(Activity context) {
        if (context == null) {
            return false;
        }
        // Shows only when app_activate is set, notifications are off and the shown flag is still
        // false. The flag is written right after show(), so this method will not show the dialog
        // again; it returns true only when it showed it.
        if (SpUtil.getBoolean("app_activate", false)) {
            if (PushManager.isNotificationEnabled(context.getApplicationContext())) {
                return false;
            }
            boolean dialogShow = SpUtil.getBoolean("notify_switch_dialog_show", false);
            if (!dialogShow) {
                NotifySwitchDialog dialog = new NotifySwitchDialog(context);
                dialog.show();
                SpUtil.putBoolean("notify_switch_dialog_show", true);
                return true;
            }
            return false;
        }
        return false;
    }

    private NotifySwitchDialog(@NonNull Context context) {
        super(context, R.style.ZDialog_FullScreen_NonFloating);
        this.context = context;
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // With both disabled, back presses and touches outside do nothing.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnDismissListener(this);
    }

    @Override
    protected int getDialogWidth() {
        // Always the full screen width, unlike the base class's three quarters for a
        // non-bottom-sheet dialog.
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected View createContentView(ViewGroup root) {
        View dialogView = View.inflate(getContext(), R.layout.dialog_notify_switch, null);
        dialogView.setLayoutParams(new ViewGroup.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        return dialogView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_open) {
            dismiss();
            PermissionBuilder.with(context).notification().toSettings().request();
        } else if (id == R.id.closeIv) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views exist only once super.onCreate has set the content view, so lookups and
        // listeners follow it.
        super.onCreate(savedInstanceState);
        // The header image is decoded and blurred again each time the dialog is created.
        Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.dialog_notify_switch_bg);
        Bitmap bitmap = ImageBlurUtils.blur(sourceBitmap, 16);

        ImageView ivHead = (ImageView) findViewById(R.id.iv_header);
        ivHead.setImageBitmap(bitmap);
        findViewById(R.id.btn_open).setOnClickListener(this);
        findViewById(R.id.closeIv).setOnClickListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        EventBus.getDefault().post(new HomeTab(6));
    }

}
