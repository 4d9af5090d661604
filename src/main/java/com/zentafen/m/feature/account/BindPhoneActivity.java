/*
 * Binds a phone number to the sign-in described by the "login_wx_info" extra, which
 * onBeforSetContentView parses into wxInfoMap before the layout exists. A submitted number first
 * goes to resumePendingCaptcha, which reopens SendCaptchaActivity from a saved CaptchaHistory when
 * the openid, the phone and type "41" all match and more than two seconds of the countdown remain.
 * Otherwise the network check runs, then the risk check. onLoginParamsSet posts type "41" with
 * account_type "4" and routes the reply by code to a reminder dialog, the security dialog, the
 * code-entry screen or a toast.
 */
package com.zentafen.m.feature.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zentafen.m.R;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.ToastUtil;

import okhttp3.Request;

/**
 * 绑定手机号：输入手机号后发送验证码
 */
public class BindPhoneActivity extends QuickLoginActivity {

    /**
     * Keys and values from the "login_wx_info" JSON. It stays null when the extra is missing; then
     * resumePendingCaptcha returns false and exclude_open_id is left out of the request.
     */
    private ArrayMap<String, String> wxInfoMap;
    /**
     * Built on first use by showReminderDialog and reused after that.
     */
    private TextAlertDialog mReminderDialog;

    @Override
    protected void onLoginParamsSet(String riskToken, String sessionID, String phone) {
        // Extra fields sent along with the common login parameters; exclude_open_id carries the
        // parsed openid only when the map has entries.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("account_type", "4");
        if (wxInfoMap != null && !wxInfoMap.isEmpty()) {
            params.put("exclude_open_id", wxInfoMap.get("access_info_openid"));
        }
        postLogin(riskToken, sessionID, phone, "41", params, new ResponseCallback<Response<JsonElement>>() {
            @Override
            public void onBefore(Request request, int taskID) {
                showLoadingView();
            }

            @Override
            public void onFinish(int taskID) {
                hideLoadingView();
            }

            @Override
            public void onSuccess(Response<JsonElement> response) {
                // Code 40001 shows the reminder dialog, 60001 the security dialog and 0 opens code
                // entry; any other code reaches a toast through onError.
                if (response.getCode() == 40001) {
                    showReminderDialog();
                } else if (response.getCode() == 60001) {
                    showSecurityDialog();
                } else if (response.getCode() == 0) {
                    // Countdown in seconds for the next screen, replaced by "mintime" from the
                    // data object. For example, {"mintime":45} gives 45, while a missing key makes
                    // get return null, so the call throws and 60 is kept.
                    long time = 60;
                    try {
                        JsonElement data = response.getData();
                        if (data != null && data.isJsonObject()) {
                            time = data.getAsJsonObject().get("mintime").getAsLong();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    // The raw "login_wx_info" string is passed on unchanged, together with the
                    // sessionID and riskToken this request used.
                    Intent intent = SendCaptchaActivity.newWxBindIntent("", BindPhoneActivity.this, loginWebUrl, phoneCode,
                            phone, time, getIntent().getStringExtra("login_wx_info"), sessionID, riskToken);
                    startActivity(intent);

                } else {
                    onError(response.getMessage(), null);
                }

            }

            @Override
            public void onError(String message, Throwable t) {
                ToastUtil.show(message);
            }
        });
    }

    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        needsCleanup = false;
        // Binding offers no password route, so the switch to password sign-in is hidden.
        loginByPasswordTv.setVisibility(View.GONE);
        titleTv.setText(R.string.bind_phone_title);
        subTitleTv.setText(R.string.bind_phone_title_sub);
    }

    @Override
    protected void onBeforSetContentView() {
        super.onBeforSetContentView();
        Intent intent = getIntent();
        // Runs before setContentView, so wxInfoMap is ready before any submission can happen.
        if (intent.hasExtra("login_wx_info")) {
            String wxInfo = intent.getStringExtra("login_wx_info");
            wxInfoMap = new Gson().fromJson(wxInfo,
                    new TypeToken<ArrayMap<String, String>>() {
                    }.getType());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_phone_code:
                showPhoneCodePicker();
                break;
            case R.id.iv_delete_phone:
                // Clearing the field also hides the clear button that was tapped.
                phoneEt.setText("");
                v.setVisibility(View.GONE);
                break;
            case R.id.btn_confirm:
                submitPhone();
                break;
        }
    }

    private void submitPhone() {
        // 区号 + 手机号
        String phone = getString(R.string.phone_format, phoneCode.getCode(), phoneEt.getPhone());
        if (isPhoneValid(phone)) {
            proceedWithPhone(phone);
        }
    }

    @Override
    protected void proceedWithPhone(String phone) {
        // A resumable countdown opens code entry directly, skipping both the network check and a
        // new risk check.
        if (resumePendingCaptcha(phone)) return;
        if (checkNetwork()) {
            showRiskCheck(phone);
        }
    }

    /**
     * Returns true only after it has started SendCaptchaActivity from the saved record. Every
     * mismatch returns false, so the caller starts a fresh request.
     */
    private boolean resumePendingCaptcha(String phone) {
        CaptchaHistory history = CaptchaHistory.get();
        if (history == null || TextUtils.isEmpty(history.getWxInfo())) {
            return false;
        }
        ArrayMap<String, String> infoMap = new Gson().fromJson(history.getWxInfo(),
                new TypeToken<ArrayMap<String, String>>() {
                }.getType());
        // The saved record must belong to the same account: both maps need entries and equal
        // "access_info_openid" values. TextUtils.equals counts two missing openids as equal.
        if (infoMap == null || infoMap.isEmpty() || wxInfoMap == null
                || wxInfoMap.isEmpty()
                || !TextUtils.equals(infoMap.get("access_info_openid"), wxInfoMap.get("access_info_openid"))) {
            return false;
        }
        // Milliseconds left of the saved countdown; timestamp is in milliseconds and countdown in
        // seconds. For example, with countdown 60 saved 45000 ms ago, 15000 remain and the next
        // screen gets 15 seconds. Saved 58500 ms ago, only 1500 remain, under the 2000 margin, so
        // a new code is requested.
        long remain = history.timestamp + history.countdown * 1000L - TimeUtil.currentTimeMillis();
        if (TextUtils.equals(history.phone, phone)
                && TextUtils.equals("41", history.type)
                && remain > 2000) {
            // Reuses the saved sessionID and riskToken rather than fresh ones, since the pending
            // code was issued under them.
            Intent wxIntent = SendCaptchaActivity.newWxBindIntent("", this,
                    loginWebUrl, phoneCode, phone, remain / 1000L,
                    getIntent().getStringExtra("login_wx_info"),
                    history.sessionID, history.riskToken);
            startActivity(wxIntent);
            return true;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action submits exactly like the confirm button; other actions return
        // false so default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPhone();
            return true;
        }
        return false;
    }

    /**
     * @param loginPage login page
     * @return intent
     */
    public static Intent newIntent(Context context, String referer, String wxInfoJson, String loginPage) {

        Intent intent = new Intent(context, BindPhoneActivity.class);
        // Referer and source page are added only when non-empty, while the wx info JSON is always
        // put, even when it is null.
        if (!TextUtils.isEmpty(referer)) {
            intent.putExtra("login_web_url", referer);
        }
        if (!TextUtils.isEmpty(loginPage)) {
            intent.putExtra("login_from_where", loginPage);
        }
        intent.putExtra("login_wx_info", wxInfoJson);
        return intent;
    }

    private void showReminderDialog() {
        if (mReminderDialog == null) {
            mReminderDialog = new TextAlertDialog(this)
                    .setTitleWithIcon(getString(R.string.login_kindly_reminder), Gravity.CENTER, null, false)
                    .setMessage(getString(R.string.bing_reminder_message))
                    .setPositiveButton(getString(R.string.bing_reminder_btn_positive), this)
                    .setNegativeButton(getString(R.string.bing_reminder_btn_negative), this);
        }

        // Skips showing while the dialog is already up or the activity is finishing.
        if (!mReminderDialog.isShowing() && !isFinishing()) {
            mReminderDialog.show();
        }
    }
}
