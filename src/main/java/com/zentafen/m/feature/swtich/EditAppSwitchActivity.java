/*
 * Debug screen that shows the current switch snapshot as indented JSON in an editable field and
 * saves edited JSON through AppSwitch.writeSwitchConfig. Saving is refused unless edit mode is
 * enabled. The screen also shows the device muid and the absolute value of its hash, the number
 * hitMuidMod reduces modulo 100. A long press copies either value to the clipboard.
 */
package com.zentafen.m.feature.swtich;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.zentafen.m.R;
import com.zentafen.app.util.AppConfig;
import com.calneno.common.util.ClipboardUtils;
import com.calneno.common.util.MuidUtil;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.statusbar.StatusBarUtils;

import org.json.JSONObject;

public class EditAppSwitchActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Launch intent; no extras are needed.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, EditAppSwitchActivity.class);
    }

    private EditText jsonEt;
    private TextView muidHashTv;

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_back) {
            onBackPressed();
        } else if (i == R.id.saveTv) {
            if (!AppConfig.isEditModeEnabled()) {
                ToastUtil.show("请先返回上一页开启开关配置的编辑模式");
                return;
            }
            String content = jsonEt.getText().toString();
            if (TextUtils.isEmpty(content)) {
                ToastUtil.show("别搞事情，正常点");
                return;
            } else {
                try {
                    // Parsing here only validates the text: the raw string is what gets written,
                    // and the parsed object with its timestamp goes out of scope. The in-memory
                    // snapshot stays as it was until setSwitch(file, true) runs.
                    AppSwitch appSwitch = new Gson().fromJson(content, AppSwitch.class);
                    if (appSwitch != null) {
                        appSwitch.setLastUpdate(TimeUtil.currentTimeMillis());
                        AppSwitch.writeSwitchConfig(content);
                    }
                    // The screen closes after a successful parse; malformed JSON throws, shows a
                    // toast and keeps the screen open.
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show("别搞事情，正常点");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editor_app_switch);

        if (StatusBarUtils.setStatusBarLightMode(this, true)) {
            StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
        } else {
            StatusBarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.white), 70);
        }

        View iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(EditAppSwitchActivity.this);

        View saveTv = findViewById(R.id.saveTv);
        saveTv.setOnClickListener(EditAppSwitchActivity.this);

        View muidLayout = findViewById(R.id.muidLayout);
        muidLayout.setOnLongClickListener(EditAppSwitchActivity.this);
        TextView muidTv = findViewById(R.id.muidTv);
        muidTv.setText(MuidUtil.getMuid());
        View muidHashLayout = findViewById(R.id.muidHashLayout);
        muidHashLayout.setOnLongClickListener(EditAppSwitchActivity.this);
        muidHashTv = findViewById(R.id.muidHashTv);
        // Shows Math.abs(hashCode) without the modulo, so the bucket is this value % 100.
        muidHashTv.setText(String.valueOf(Math.abs(MuidUtil.getMuid().hashCode())));

        AppSwitch appSwitch = AppSwitch.getSwitch(false);
        // getSwitch(false) may read from disk. When nothing is found Gson writes "null",
        // JSONObject rejects it, and the unformatted string is shown.
        String json = new Gson().toJson(appSwitch);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Re-serializes with a 2-space indent; lastUpdate is absent because it is transient.
            json = jsonObject.toString(2);
        } catch (Exception e) {
        }
        jsonEt = findViewById(R.id.jsonEt);
        jsonEt.setText(json);
        // Places the cursor at the end of the text.
        jsonEt.setSelection(json.length());
    }

    @Override
    public boolean onLongClick(View v) {
        int i = v.getId();
        if (i == R.id.muidLayout) {
            ClipboardUtils.copy(MuidUtil.getMuid(), "已复制");
            return true;
        } else if (i == R.id.muidHashLayout) {
            // Copies the displayed hash text, the same value computed in onCreate.
            ClipboardUtils.copy(muidHashTv.getText().toString(), "已复制");
            return true;
        }
        return false;
    }
}
