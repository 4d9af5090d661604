/*
 * Shows an app update prompt built from one VersionConfig: the version label, the remark text, a
 * close button and an update button. The dialog builds its own content view at a fixed width of
 * 291dp in onCreate and binds the views in initViews. It cannot be closed by touching outside or
 * by the back key. The update button opens the download link in an external app; the `rule` field
 * decides whether the dialog then stays open. show() does nothing while the config is null.
 */
package com.zentafen.m.feature.update;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.app.util.AppConfig;
import com.zentafen.m.view.dialog.BaseDialog;
import com.calneno.common.util.DensityUtils;

import org.apache.cordova.util.AppUrlUtils;

public class UpdateDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = "AppUpdate";
    private final UpdateInfoResponse.VersionConfig info;

    private TextView versionView;
    private TextView messageView;

    public UpdateDialog(Context context, UpdateInfoResponse.VersionConfig info) {
        super(context, R.style.ZDialog_Transparent, false);
        this.info = info;
    }

    /**
     * Returns null for a null or empty version and prefixes "V" when the first character is not an
     * uppercase 'V': "1.2.0" becomes "V1.2.0", "V1.2.0" stays as it is, and "v1.2" becomes
     * "Vv1.2".
     */
    private String formatVersion() {
        String version = info.app_version;
        if (TextUtils.isEmpty(version))
            return null;
        if (version.charAt(0) != 'V')
            return "V" + version;
        return version;
    }

    private void initViews() {
        // With both flags off, the close and update buttons are the only ways out of the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        findViewById(R.id.closeIv).setOnClickListener(this);
        findViewById(R.id.updateTv).setOnClickListener(this);

        versionView = (TextView) findViewById(R.id.versionTv);
        if (TextUtils.isEmpty(info.app_version)) {
            versionView.setVisibility(View.GONE);
        } else {
            versionView.setText(formatVersion());
            versionView.setVisibility(View.VISIBLE);
        }
        messageView = (TextView) findViewById(R.id.messageTv);
        messageView.setText(info.app_remark);
    }

    private void onUpdateClicked() {
        // The link is opened only when AppConfig does not block external opening; the code after
        // this runs either way.
        if (!AppConfig.shouldBlockExternalOpen(getContext())) {
            AppUrlUtils.loadUrlByExternalApp(getContext(), info.app_link);
        }
        // 强制更新时不关闭弹窗
        if (info.rule != 2) {
            dismiss();
        }
    }

    @Override
    protected int getDialogWidth() {
        return DensityUtils.dp2px(291);
    }

    @Override
    protected View createContentView(ViewGroup parent) {
        return View.inflate(getContext(), R.layout.dialog_update, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeIv: {
                // cancel() also ends in dismissal, so any dismiss listener set by the caller runs
                // here.
                cancel();
                return;
            }
            case R.id.updateTv: {
                onUpdateClicked();
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content is inflated with no parent, so its width comes from these layout params and
        // not from the layout file.
        int width = getDialogWidth();
        View view = createContentView(null);
        setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        initViews();
    }

    @Override
    public void show() {
        // A null config would break initViews, which reads its fields, so the dialog is never
        // shown without one.
        if (info != null) {
            super.show();
        }
    }
}
