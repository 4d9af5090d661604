/*
 * Lets the user sign in with an SMS code: pick a region dialing code, type a phone number, then
 * confirm with the button or the keyboard's Done key. The full number is checked against the
 * region's pattern. If a recent code request for the same number still has time left on its
 * countdown, the code screen is resumed from CaptchaHistory; otherwise the network is checked and
 * a risk check starts. When login parameters arrive (onLoginParamsSet, also reached through
 * onAgree), a type "40" request is sent: code 0 opens SendCaptchaActivity with the server's
 * minimum wait, and 60001 shows a security dialog. The starting region comes from a saved
 * "login_phone" or from the device locale, and password login (request 1010) can return a phone
 * number to fill in.
 */
package com.zentafen.m.feature.account;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.google.gson.JsonElement;
import com.zentafen.m.R;
import com.zentafen.m.feature.mine.model.WechatLoginViewModel;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.app.util.LocaleUtil;
import com.zentafen.m.view.PhoneEditText;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.view.XScrollView;

import okhttp3.Request;

/**
 * 验证码登录
 */
public class QuickLoginActivity extends BaseLoginActivity implements View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener {

    protected WechatLoginViewModel viewModel;
    protected ViewGroup titleContainer;
    /**
     * 返回
     */
    protected ImageView backIv;
    /**
     * 清除输入手机号
     */
    protected ImageView deletePhoneIv;
    /**
     * 手机下划线获取焦点时的动画
     */
    protected ObjectAnimator focusAnimator;
    /**
     * 获取推送验证码
     */
    protected TextView confirmBtn;
    /**
     * 手机号错误提示
     */
    protected TextView phoneErrorTv;
    /**
     * phone subTitle 、title
     */
    protected TextView subTitleTv, titleTv, loginByPasswordTv, phoneOrEmailTv;
    /**
     * 区号地区选择
     */
    protected TextView phoneCodeTv;
    /**
     * 输入手机号
     */
    protected PhoneEditText phoneEt;
    /**
     * 手机下划线
     */
    protected View phoneLine;
    /**
     * While true, finish also removes this activity from the ActivityUtil stack.
     */
    protected boolean needsCleanup = true;
    protected XScrollView scrollView;


    /**
     * Runs from onAfterSetContentView, once the layout exists. The confirm button stays disabled
     * until afterTextChanged sees text. The view model is registered as a lifecycle observer and
     * given loginWebUrl as its redirect URL.
     */
    private void init() {
        titleTv = findViewById(R.id.titleTv);
        subTitleTv = findViewById(R.id.titleSub);
        phoneOrEmailTv = findViewById(R.id.tv_phone_or_m);
        loadingView = findViewById(R.id.iv_loading);
        confirmBtn = findViewById(R.id.btn_confirm);
        backIv = findViewById(R.id.iv_back);
        confirmBtn.setEnabled(false);
        confirmBtn.setText(R.string.logout_query_go_push_code);

        backIv.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        loginByPasswordTv = findViewById(R.id.tv_login_by_password);
        loginByPasswordTv.setOnClickListener(this);
        phoneCodeTv = findViewById(R.id.tv_phone_code);
        phoneCodeTv.setOnClickListener(this);
        deletePhoneIv = findViewById(R.id.iv_delete_phone);
        deletePhoneIv.setOnClickListener(this);
        phoneEt = findViewById(R.id.et_phone);
        phoneEt.setOnFocusChangeListener(this);
        phoneEt.addTextChangedListener(this);
        phoneEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneEt.setOnEditorActionListener(this);
        phoneLine = findViewById(R.id.line_phone);
        phoneErrorTv = findViewById(R.id.tv_phone_error_tip);
        titleContainer = findViewById(R.id.vg_title);

        scrollView = findViewById(R.id.XScrollView);
        scrollView.setOnScrollChangeListener((XScrollView.OnScrollChangedListener) (scrollView1, l, t, oldl, oldt) -> {
            updateTitleOnScroll(scrollView1, l, t, oldl, oldt);
        });
        viewModel = ViewModelProviders.of(this).get(WechatLoginViewModel.class);
        getLifecycle().addObserver(viewModel);
        viewModel.redirectUrl = loginWebUrl;

        requestPhoneCodes();
        phoneEt.setFocusable(true);
        phoneEt.setFocusableInTouchMode(true);
        phoneEt.requestFocus();
    }

    private boolean resumePendingCaptcha(String phone) {

        CaptchaHistory history = CaptchaHistory.get();
        if (history != null) {
            // Remaining time equals the send time plus the countdown in ms, minus now. Example:
            // timestamp 100000, countdown 60, now 130000 gives 30000 ms, which passes the 2000 ms
            // check and launches with 30 seconds.
            long remain = history.timestamp + history.countdown * 1000L - TimeUtil.currentTimeMillis();
            // The record must match this exact full number and the login type "40"; with 2 s or
            // less left, a fresh request is made instead.
            if (TextUtils.equals(history.phone, phone) && TextUtils.equals("40", history.type) && remain > 2000) {
                startActivity(SendCaptchaActivity.newLoginIntent(fromWhere, this, loginWebUrl, phoneCode, phone, remain / 1000, history.sessionID, history.riskToken));
                return true;
            }
        }
        return false;
    }

    /**
     * 提交手机号
     */
    private void submitPhone() {
        // The code and digits are joined through the phone_format string, and that combined text
        // is what the regex validates.
        String fullPhone = getString(R.string.phone_format, phoneCode.getCode(), phoneEt.getPhone());
        if (!isPhoneValid(fullPhone)) {
            return;
        }
        proceedWithPhone(fullPhone);
    }

    /**
     * 创建启动Intent
     *
     * @param fromWhere 从哪里来
     */
    public static Intent newIntent(Context context, String loginWebUrl, String fromWhere) {
        // Empty or null values are left out of the intent rather than stored as extras.
        Intent intent = new Intent(context, QuickLoginActivity.class);
        if (!TextUtils.isEmpty(loginWebUrl)) {
            intent.putExtra("login_web_url", loginWebUrl);
        }
        if (!TextUtils.isEmpty(fromWhere)) {
            intent.putExtra("login_from_where", fromWhere);
        }
        return intent;
    }

    private void requestPhoneCodes() {
        initPhoneCodes();
    }

    private void updateTitleOnScroll(XScrollView scrollView, int l, int t, int oldl, int oldt) {
        // Above a 20 dp scroll, the in-page title is hidden and the toolbar title shown at full
        // alpha; at or below it, the reverse. Nothing happens until the toolbar and its title view
        // exist.
        if (titleContainer != null && appBarHelper != null && appBarHelper.getToolbar() != null && appBarHelper.getToolbar().getTitleView() != null) {
            float titleOffset = DensityUtils.dp2px(20);
            if (t > titleOffset) {
                titleContainer.setVisibility(View.INVISIBLE);
                appBarHelper.getToolbar().getTitleView().setAlpha(1);
            } else {
                titleContainer.setVisibility(View.VISIBLE);
                appBarHelper.getToolbar().getTitleView().setAlpha(0);
            }
        }
    }


    /**
     * 显示区号与国家地区编码
     *
     * @param phoneCode 区号
     * @param phone     手机号
     */
    private void showPhoneCode(String phoneCode, String phone) {

        phoneCodeTv.setText(getString(R.string.phone_code, phoneCode));
        // An empty phone leaves the field and the delete icon unchanged.
        if (!TextUtils.isEmpty(phone)) {
            phoneEt.setText(phone);
            deletePhoneIv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAgree() {
        super.onAgree();
        // Reuses the risk token, session and account stored before the agreement prompt.
        onLoginParamsSet(loginRiskToken, loginSessionId, loginAccount);
    }

    @Override
    protected void onPhoneCodeSelected(int position, PhoneCode phoneCode) {
        super.onPhoneCodeSelected(position, phoneCode);
        phoneCodeTv.setText(getString(R.string.phone_code, phoneCode.getCode()));
    }

    //-- TextWatcher --//

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Confirm is enabled only while the field is non-empty, and every edit clears any shown
        // format error.
        if (s.length() > 0) {
            confirmBtn.setEnabled(true);
            deletePhoneIv.setVisibility(View.VISIBLE);
        } else {
            confirmBtn.setEnabled(false);
            deletePhoneIv.setVisibility(View.GONE);
        }
        phoneLine.setEnabled(true);
        phoneErrorTv.setVisibility(View.INVISIBLE);
    }


    @Override
    protected void onLoginParamsSet(String riskToken, String sessionId, String phone) {
        // "40" is the same type that resumePendingCaptcha requires from CaptchaHistory.
        postLoginWithoutExtras(riskToken, sessionId, phone, "40", new ResponseCallback<Response<JsonElement>>() {
            @Override
            public void onBefore(Request request, int id) {
                // Each callback returns early once the activity is destroyed, so no views are
                // touched after teardown.
                if (isDestroyed()) {
                    return;
                }
                showLoadingView();
            }

            @Override
            public void onFinish(int id) {
                if (isDestroyed()) {
                    return;
                }
                hideLoadingView();
            }

            @Override
            public void onSuccess(Response<JsonElement> response) {
                if (isDestroyed()) return;
                if (response.getCode() == 60001) {
                    showSecurityDialog();
                } else if (response.getCode() == 0) {
                    // Stays at 60 seconds when data is absent, not an object, or lacks a usable
                    // "mintime"; a null field throws inside the try and is ignored.
                    long minTime = 60;
                    try {
                        JsonElement dataElement = response.getData();
                        if (dataElement != null && dataElement.isJsonObject()) {
                            minTime = dataElement.getAsJsonObject().get("mintime").getAsLong();
                        }
                    } catch (Exception ignore) {
                    }
                    // The risk session and token travel on with the phone; the code page stores
                    // them with its countdown for a later resume.
                    startActivity(SendCaptchaActivity.newLoginIntent(fromWhere, QuickLoginActivity.this, loginWebUrl, phoneCode, phone, minTime, sessionId, riskToken));
                } else {
                    // Other server codes reuse onError, which shows the message as a toast.
                    onError(response.getMessage(), null);
                }
            }

            @Override
            public void onError(String error, Throwable throwable) {
                if (isDestroyed()) return;
                ToastUtil.show(error);
            }
        });
    }


    @Override
    public void finish() {
        super.finish();
        if (needsCleanup) {
            ActivityUtil.removeFromStack(this);
        }
    }


    @Override
    protected void loadPhoneCodes(PhoneCodeInfo phoneCodeInfo) {
        if (phoneCodeInfo != null) {
            String countryCode;
            String phoneNumber = null;
            String savedPhone = SpUtil.getString("login_phone", null);
            if (!TextUtils.isEmpty(savedPhone)) {
                // The saved value is split at its first dash only, for example "86-13800000000"
                // becomes "86" and "13800000000".
                String[] parts = savedPhone.split("-", 2);
                countryCode = parts[0];
                phoneNumber = parts[1];
            } else {
                String region = LocaleUtil.getCountryCode();
                // Without a saved phone, the locale picks the code: tw gives 886, hk 852, mo 853,
                // and anything else 86.
                if ("tw".equalsIgnoreCase(region)) {
                    countryCode = "886";
                } else if ("hk".equalsIgnoreCase(region)) {
                    countryCode = "852";
                } else if ("mo".equalsIgnoreCase(region)) {
                    countryCode = "853";
                } else {
                    countryCode = "86";
                }
            }
            // Only a hit replaces the field and updates the labels, posted to the UI thread. super
            // runs last in every case.
            PhoneCode tempPhoneCode = phoneCodeInfo.getPhoneCodes().get(countryCode);
            if (tempPhoneCode != null) {
                phoneCode = tempPhoneCode;
                final String finalPhoneCode = countryCode;
                final String finalPhoneNumber = phoneNumber;
                runOnUiThread(() -> showPhoneCode(finalPhoneCode, finalPhoneNumber));
            }
        }
        super.loadPhoneCodes(phoneCodeInfo);
    }


    /**
     * An empty pattern accepts any number and leaves the error views as they are. A pattern
     * written as "/…/" has its slashes removed, so "/^\d+$/" becomes "^\d+$". String.matches needs
     * the whole text to match, and the result drives the error tip and the underline's enabled
     * state.
     */
    protected boolean isPhoneValid(String fullPhone) {
        String regular = phoneCode.getRegular();
        if (TextUtils.isEmpty(regular)) {
            return true;
        } else {
            int end = regular.length() - 1;
            if (regular.indexOf('/') == 0 && regular.lastIndexOf('/') == end) {
                regular = regular.substring(1, end);
            }
            boolean ok = fullPhone.matches(regular);
            if (ok) {
                phoneErrorTv.setVisibility(View.INVISIBLE);
                phoneLine.setEnabled(true);
            } else {
                phoneErrorTv.setText(R.string.login_phone_error);
                phoneErrorTv.setVisibility(View.VISIBLE);
                phoneLine.setEnabled(false);
            }
            return ok;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // 1010 is the request code used to launch password login. phoneCode is replaced from the
        // extra whenever data is present, but the label and field are updated only when both
        // strings are non-empty.
        if (data != null && requestCode == 1010) {
            phoneCode = (PhoneCode) data.getSerializableExtra("forget_password_phone");
            String phoneCodeString = data.getStringExtra("login_phone_code");
            String phoneNumber = data.getStringExtra("login_phone");
            if (!TextUtils.isEmpty(phoneCodeString) && !TextUtils.isEmpty(phoneNumber)) {
                phoneCodeTv.setText(getString(R.string.phone_code, phoneCodeString));
                phoneEt.setText(phoneNumber);
                // Puts the cursor after the last digit.
                phoneEt.setSelection(phoneNumber.length());
            }
        }
    }

    //-- View Listener --//

    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_login);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                submitPhone();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_delete_phone:
                // Clearing the text also runs afterTextChanged, which disables confirm.
                phoneEt.setText(null);
                view.setVisibility(View.GONE);
                break;
            case R.id.tv_login_by_password:
                Intent intent = AccountLoginActivity.createIntent(this);
                intent.putExtra("login_from_where", fromWhere);
                startActivityForResult(intent, 1010);
                break;
            case R.id.tv_phone_code:
                showPhoneCodePicker();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard submits like the confirm button; returning true consumes the
        // action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPhone();
            return true;
        }
        return false;
    }

    //-- Focus Changed Listener --//

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The underline reflects focus at once, while the grow animation runs only on gaining
        // focus.
        phoneLine.setSelected(hasFocus);
        if (hasFocus && !isFinishing()) {
            if (focusAnimator == null) {
                // Built once, on first focus: scaleX goes from 0 to 1 over 300 ms, and it is not
                // restarted while already running.
                focusAnimator = ObjectAnimator.ofFloat(phoneLine, "scaleX", 0.0f, 1.0f).setDuration(300);
            }
            if (!focusAnimator.isStarted()) {
                focusAnimator.start();
            }
        }
    }

    protected void proceedWithPhone(String fullPhone) {
        // The local history check comes first, so a pending countdown resumes even without a
        // network connection.
        if (resumePendingCaptcha(fullPhone)) {
            // 使用本地历史记录result
            return;
        }
        if (!checkNetwork()) {
            return;
        }
        showRiskCheck(fullPhone);
    }
}
