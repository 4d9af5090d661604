/*
 * Lets a user request an account-cancellation query by proving they control a phone number or
 * mailbox with a one-time code. One input field holds either a phone number, which is combined
 * with the dial code chosen in the picker, or an email address. The tv_go_mailbox toggle switches
 * between the two, and isPhoneMode and tvPhone's visibility record which is active. Tapping
 * push_code validates the input, then either resumes a saved countdown from CaptchaHistory or runs
 * the inherited risk check, and onLoginParamsSet sends the SMS or email code with type "40".
 * Confirm validates again and posts the account, code and "40" to getOrderList, opening the
 * returned link on success.
 */
package com.zentafen.m.feature.account;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zentafen.m.R;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.m.tool.CountDownHelper;
import com.zentafen.app.util.LocaleUtil;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.ToastUtil;

import okhttp3.Request;

import loading.LoadingView;

/**
 * 注销查询
 */
public class LogoutQueryActivity extends BaseLoginActivity implements View.OnFocusChangeListener, TextWatcher, LoadingView {
    /**
     * CaptchaHistory type of this page's sends. The server type is "40" as for sign-in, but the
     * history is kept apart so sign-in never resumes a cancellation-query countdown, nor this page
     * a sign-in one.
     */
    static final String HISTORY_TYPE = "logout_query_40";
    private TextView btnConfirm;
    private TextView pushCode;
    private TextView tvPhoneCode;
    private EditText etCode;
    private EditText etPhone;
    /**
     * Set on every focus change, gained or lost, to the view involved; afterTextChanged uses it to
     * tell whether an edit happened while the account field last held focus.
     */
    private EditText focusedEditText;
    private View linePhone;
    /**
     * Built on the first focus of the account field and reused afterwards, so the underline
     * animation replays on later focus unless it is still running.
     */
    private ObjectAnimator lineAnimator;
    /**
     * Created lazily by the first startCountdown, with its listener bound once; later sends reuse
     * the same timer, and onDestroy detaches and cancels it.
     */
    private CountDownHelper captchaTimer;
    private TextView tvPhoneErrorTip;
    private ImageView ivDeletePhone;
    private ImageView ivBack;
    private TextView tvGoMailbox;
    private TextView tvPhone;
    private TextView tvMailbox;
    /**
     * Decides whether onLoginParamsSet sends an SMS or an email, and how confirm formats and
     * validates the account. It starts true to match the initial phone layout.
     */
    private boolean isPhoneMode = true;
    private String emailRegex;
    private Activity activity;

    /**
     * Last non-empty text typed in each mode. The toggle clears the field, so these restore what
     * the user had typed when they switch back.
     */
    private String savedPhone;
    private String savedMailbox;

    /**
     * Builds a plain intent with no extras, so startCountdown finds no "login_wx_info" when the
     * page is opened this way.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LogoutQueryActivity.class);
        return intent;
    }

    /**
     * Confirm starts disabled and is only re-enabled by afterTextChanged once both fields have
     * text. The init sequence ends by loading dial codes, which reach loadPhoneCodes.
     */
    private void init() {
        activity = this;
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        btnConfirm = findViewById(R.id.btn_confirm);
        pushCode = findViewById(R.id.push_code);
        pushCode.setOnClickListener(this);
        btnConfirm.setEnabled(false);
        btnConfirm.setOnClickListener(this);
        tvPhone = findViewById(R.id.tv_phone);
        tvPhoneCode = findViewById(R.id.tv_phone_code);
        tvMailbox = findViewById(R.id.tv_mailbox);
        tvPhoneCode.setOnClickListener(this);
        ivDeletePhone = findViewById(R.id.iv_delete_phone);
        ivDeletePhone.setOnClickListener(this);
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        etPhone.setOnFocusChangeListener(this);
        etCode.setOnFocusChangeListener(this);
        etPhone.addTextChangedListener(this);
        etCode.addTextChangedListener(this);
        linePhone = findViewById(R.id.line_phone);
        tvPhoneErrorTip = findViewById(R.id.tv_phone_error_tip);
        tvGoMailbox = findViewById(R.id.tv_go_mailbox);
        tvGoMailbox.setOnClickListener(this);

        // A stored pattern under "email_re" overrides this built-in fallback.
        emailRegex = SpUtil.getString("email_re", "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
        loadPhoneCodeInfo();
    }

    /**
     * 恢复验证码倒计时
     */
    private boolean tryResumeCaptcha(String phone) {
        // Resumes a countdown that is still running instead of sending a new code. Returns true if
        // it did.
        CaptchaHistory history = CaptchaHistory.get();
        // CaptchaHistory.get returns the saved send record, or null when there is none, in which
        // case a fresh send follows.
        if (history != null) {
            // 剩余倒计时时间ms
            long timeMs = history.timestamp + history.countdown * 1000L - TimeUtil.currentTimeMillis();
            // Resumes only for the same phone and the same type that startCountdown saves. It also
            // needs more than 2 s left, so a wait that is about to expire is not reopened. The code
            // is entered on this page, so the countdown resumes here.
            if (TextUtils.equals(history.phone, phone)
                    && TextUtils.equals(HISTORY_TYPE, history.type)
                    && timeMs > 2000) {
                // Example: a 60 s wait was saved at time T and the page is reopened at T+45.5 s.
                // timeMs is then 14500, and integer division resumes with 14 s. startCountdown
                // also re-saves the record with the new timestamp and the 14 s.
                startCountdown(timeMs / 1000, phone, history.sessionID, history.riskToken);
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the whole string against emailRegex. It shows or hides the error tip and disables or
     * enables the underline to match.
     */
    private boolean validateEmail(String email) {
        boolean result = email.matches(emailRegex);
        if (!result) {
            tvPhoneErrorTip.setText(R.string.login_email_error);
            tvPhoneErrorTip.setVisibility(View.VISIBLE);
            linePhone.setEnabled(false);
        } else {
            tvPhoneErrorTip.setVisibility(View.GONE);
            linePhone.setEnabled(true);
        }
        return result;
    }

    /**
     * The pattern comes from the currently selected phoneCode and is applied to the already
     * formatted string that includes the dial code. An empty pattern accepts any input without
     * touching the error UI.
     */
    private boolean validatePhone(String phone) {
        String re = phoneCode.getRegular();
        if (TextUtils.isEmpty(re)) {
            return true;
        }
        int lastIndex = re.length() - 1;
        // Strips slash delimiters written in script-literal style, so "/^\d+$/" becomes "^\d+$"
        // before String.matches.
        if (re.indexOf('/') == 0 && re.lastIndexOf('/') == lastIndex) {
            re = re.substring(1, lastIndex);
        }
        boolean result = phone.matches(re);
        if (!result) {
            tvPhoneErrorTip.setText(R.string.login_phone_error);
            tvPhoneErrorTip.setVisibility(View.VISIBLE);
            linePhone.setEnabled(false);
        } else {
            tvPhoneErrorTip.setVisibility(View.GONE);
            linePhone.setEnabled(true);
        }
        return result;
    }

    /**
     * Resuming comes first, so reopening the page during a wait does not send a second code.
     * Otherwise, after the network check, showRiskCheck runs, and the actual send happens in
     * onLoginParamsSet.
     */
    private void requestCaptcha(String phone) {
        // 是否可以恢复
        if (tryResumeCaptcha(phone)) {
            return;
        }
        // 检测网络连接
        if (checkNetwork()) {
            // 风险控制 获取验证码
            showRiskCheck(phone);
        }
    }

    private void loadPhoneCodeInfo() {
        initPhoneCodes();
    }

    private void updatePhoneCodeText(final String code) {
        tvPhoneCode.setText(getString(R.string.phone_code, code));
    }

    /**
     * Chooses the initial dial code. A cached "login_phone" value stored as "code-number" is split
     * at the first dash, so "852-91234567" gives "852". Without a cached value, the locale country
     * tw, hk or mo maps to 886, 852 or 853, and anything else maps to 86.
     */
    @Override
    protected void loadPhoneCodes(PhoneCodeInfo phoneCodeInfo) {
        if (phoneCodeInfo != null) {
            String code;
            String phone;
            String cachedPhone = SpUtil.getString("login_phone", null);
            if (!TextUtils.isEmpty(cachedPhone)) {
                String[] arr = cachedPhone.split("-", 2);
                code = arr[0];
                phone = arr[1];
            } else {
                String abbr = LocaleUtil.getCountryCode();
                if ("tw".equalsIgnoreCase(abbr)) {
                    code = "886";
                } else if ("hk".equalsIgnoreCase(abbr)) {
                    code = "852";
                } else if ("mo".equalsIgnoreCase(abbr)) {
                    code = "853";
                } else {
                    code = "86";
                }
            }
            // The full map is keyed by dial code. If the code is missing, phoneCode keeps its
            // previous value and the label is not changed.
            PhoneCode found = phoneCodeInfo.getPhoneCodes().get(code);
            if (found != null) {
                phoneCode = found;
                // Posted to the UI thread so this override can be reached from a background thread
                // without touching views off the main thread.
                runOnUiThread(() -> updatePhoneCodeText(code));
            }
        }

        super.loadPhoneCodes(phoneCodeInfo);
    }

    /**
     * Saves a resumable record, then starts the shared timer. The listener disables push_code and
     * shows the remaining seconds until it finishes, then re-enables it as a resend button.
     */
    private void startCountdown(final long seconds, final String account, final String sessionId, final String riskToken) {
        if (captchaTimer == null) {
            captchaTimer = new CountDownHelper();
            captchaTimer.setListener(new CountDownHelper.CountDownListener() {
                @Override
                public void onStart() {
                    pushCode.setText(getString(R.string.captcha_waiting, String.valueOf(seconds)));
                    pushCode.setTextColor(ContextCompat.getColor(LogoutQueryActivity.this, R.color.textColor_c6));
                    pushCode.setEnabled(false);
                }

                @Override
                public void onTick(final long remaining) {
                    pushCode.setText(getString(R.string.captcha_waiting, String.valueOf(remaining)));
                }

                @Override
                public void onFinish() {
                    pushCode.setText(R.string.captcha_resend);
                    pushCode.setTextColor(ContextCompat.getColor(LogoutQueryActivity.this, R.color.zzc_blue_576cba));
                    pushCode.setEnabled(true);
                }
            });
        }
        // The send is recorded before the timer starts so tryResumeCaptcha can find it if the
        // screen is reopened while the wait runs. account is the string the code went to, the
        // same one tryResumeCaptcha is given.
        CaptchaHistory history = new CaptchaHistory(account, HISTORY_TYPE, sessionId, riskToken, seconds, TimeUtil.currentTimeMillis());
        // Carries the "login_wx_info" extra into the record when the opening intent has it.
        if (getIntent().hasExtra("login_wx_info")) {
            history.setWxInfo(getIntent().getStringExtra("login_wx_info"));
        }
        CaptchaHistory.save(history);
        captchaTimer.setCountdown(seconds);
        captchaTimer.start();
    }

    @Override
    protected void onPhoneCodeSelected(int position, PhoneCode result) {
        super.onPhoneCodeSelected(position, result);
        // 更新手机区号文案
        updatePhoneCodeText(result.getCode());
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (etPhone == focusedEditText) {
            if (s.length() > 0) {
                if (isPhoneMode)
                    savedPhone = etPhone.getText().toString().trim();
                else
                    savedMailbox = etPhone.getText().toString().trim();
                btnConfirm.setEnabled(true);
                ivDeletePhone.setVisibility(View.VISIBLE);
            } else {
                btnConfirm.setEnabled(false);
                ivDeletePhone.setVisibility(View.GONE);
            }
        }
        // Recomputed from both fields, so the final enabled state is the same whichever field
        // changed. Any edit also hides the validation tip.
        btnConfirm.setEnabled(etPhone.length() > 0 && etCode.length() > 0);
        tvPhoneErrorTip.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    protected void onLoginParamsSet(final String riskToken, final String sessionId, final String mobile) {
        if (isPhoneMode) {
            // 发送手机验证码
            postRequest(riskToken, sessionId, mobile, "40", new ResponseCallback<Response<JsonElement>>() {

                @Override
                public void onBefore(Request request, int id) {
                    if (isDestroyed()) return;
                    showLoading("加载中");
                }

                @Override
                public void onSuccess(final Response<JsonElement> response) {
                    if (isDestroyed()) return;
                    if (response.getCode() != 0) {
                        onError(response.getMessage(), null);
                        return;
                    }
                    // The wait defaults to 60 s. Data such as {"mintime":90} gives 90 s, while
                    // null data, a non-object, or a missing or non-numeric "mintime" keeps 60
                    // because the exception is swallowed.
                    long mintime = 60L;
                    try {
                        JsonElement el = response.getData();
                        if (el != null && el.isJsonObject()) {
                            JsonObject jo = el.getAsJsonObject();
                            mintime = jo.get("mintime").getAsLong();
                        }
                    } catch (Exception ignored) {
                    }

                    startCountdown(mintime, mobile, sessionId, riskToken);
                }

                @Override
                public void onError(String error, Throwable t) {
                    if (isDestroyed()) return;
                    ToastUtil.show(error);
                }

                @Override
                public void onFinish(int id) {
                    if (isDestroyed()) return;
                    hideLoading();
                }
            });
        } else {
            // 发送邮箱验证码
            ServerApi.getInstance().sendEmailCode(mobile, riskToken, sessionId, "40", new ResponseCallback<Response<JsonElement>>() {

                @Override
                public void onBefore(Request request, int id) {
                    if (isDestroyed()) {
                        return;
                    }
                    showLoading("加载中");
                }

                @Override
                public void onSuccess(Response<JsonElement> response) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (response.getCode() != 0) {
                        onError(response.getMessage(), null);
                        return;
                    }
                    // Same parsing as the SMS branch, with the same 60 s default.
                    long mintime = 60L;
                    try {
                        JsonElement el = response.getData();
                        if (el != null && el.isJsonObject()) {
                            JsonObject jo = el.getAsJsonObject();
                            mintime = jo.get("mintime").getAsLong();
                        }
                    } catch (Exception ignored) {
                    }

                    startCountdown(mintime, mobile, sessionId, riskToken);
                }

                @Override
                public void onError(String error, Throwable t) {
                    if (isDestroyed()) {
                        return;
                    }
                    ToastUtil.show(error);
                }

                @Override
                public void onFinish(int id) {
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 1010: {
                if (data == null) return;
                String code = data.getStringExtra("login_phone_code");
                String phone = data.getStringExtra("login_phone");
                if (TextUtils.isEmpty(code) || TextUtils.isEmpty(phone)) return;
                tvPhoneCode.setText(getString(R.string.phone_code, code));
                etPhone.setText(phone);
                etPhone.setSelection(phone.length());
            }
            break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_phone_code: {
                // 选择手机区号
                showPhoneCodePicker();
            }
            break;
            case R.id.iv_delete_phone:
                etPhone.setText(null);
                v.setVisibility(View.GONE);
                break;
            case R.id.push_code:
                // The mode is read from tvPhone's visibility here, and isPhoneMode is set from it
                // before the send.
                if (tvPhone.getVisibility() == View.VISIBLE) {
                    // 请求验证码短信
                    isPhoneMode = true;
                    // The sent account is the dial code and number combined by
                    // R.string.phone_format; confirm later rebuilds the same string so the server
                    // sees matching values.
                    String phone = getString(R.string.phone_format, phoneCode.getCode(), etPhone.getText().toString().trim());
                    if (validatePhone(phone)) {
                        requestCaptcha(phone);
                    }
                } else {
                    // 请求验证码邮箱
                    isPhoneMode = false;
                    String mailbox = etPhone.getText().toString().trim();
                    if (validateEmail(mailbox)) {
                        requestCaptcha(mailbox);
                    }
                }
                break;
            case R.id.btn_confirm:
                // 这里执行确认操作
                String inputCode = etCode.getText().toString().trim();
                String inputPhoneNo = etPhone.getText().toString().trim();
                if (isPhoneMode) {
                    inputPhoneNo = getString(R.string.phone_format, phoneCode.getCode(), inputPhoneNo);
                    if (!validatePhone(inputPhoneNo)) {
                        return;
                    }
                } else {
                    // 验证邮箱
                    if (!validateEmail(inputPhoneNo)) {
                        return;
                    }
                }
                ServerApi.getInstance().getOrderList(inputPhoneNo, inputCode, "40", new ResponseCallback<Response<LinkHolder>>() {
                    @Override
                    public void onBefore(Request request, int id) {
                        if (isDestroyed())
                            return;
                        showLoading("加载中");
                    }

                    @Override
                    public void onSuccess(Response<LinkHolder> response) {
                        if (isDestroyed())
                            return;
                        if (response != null) {
                            // Success requires code 0 and non-null data. Otherwise the server
                            // message is shown, or the generic ali_security_failed string if the
                            // message is empty. A null response is ignored.
                            if (response.getCode() != 0 || response.getData() == null) {
                                if (!TextUtils.isEmpty(response.getMessage())) {
                                    onError(response.getMessage(), null);
                                } else {
                                    onError(AppContextHolder.getContext().getString(R.string.ali_security_failed), null);
                                }
                            } else {
                                // activity refers to this page and is used as the context for
                                // opening the returned link.
                                UrlRouter.openUrl(activity, response.getData().link);
                            }
                        }
                    }

                    @Override
                    public void onError(String error, Throwable t) {
                        if (isDestroyed())
                            return;
                        ToastUtil.show(error);
                    }

                    @Override
                    public void onFinish(int id) {
                        if (isDestroyed())
                            return;
                        hideLoading();
                    }
                });
                break;

            case R.id.tv_go_mailbox:
                // Clearing both fields fires afterTextChanged, so confirm becomes disabled before
                // the layout swaps.
                etPhone.setText("");
                etCode.setText("");
                if (tvPhone.getVisibility() == View.VISIBLE) {
                    //  切换到邮箱注销
                    tvPhone.setVisibility(View.GONE);
                    tvPhoneCode.setVisibility(View.GONE);
                    tvMailbox.setVisibility(View.VISIBLE);
                    tvGoMailbox.setText(AppContextHolder.getContext().getString(R.string.logout_query_p));
                    etPhone.setHint(AppContextHolder.getContext().getString(R.string.logout_query_p_hint));
                    // The email mode uses an email-address keyboard, and the branch below switches
                    // back to a numeric one.
                    etPhone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    if (!TextUtils.isEmpty(savedMailbox)) {
                        etPhone.setText(savedMailbox);
                        etPhone.setSelection(savedMailbox.length());
                    }
                    isPhoneMode = false;
                } else {
                    tvMailbox.setVisibility(View.GONE);
                    tvPhone.setVisibility(View.VISIBLE);
                    tvPhoneCode.setVisibility(View.VISIBLE);
                    tvGoMailbox.setText(AppContextHolder.getContext().getString(R.string.logout_query_m));
                    etPhone.setHint(AppContextHolder.getContext().getString(R.string.login_input_phone_number));
                    etPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
                    if (!TextUtils.isEmpty(savedPhone)) {
                        etPhone.setText(savedPhone);
                        etPhone.setSelection(savedPhone.length());
                    }
                    isPhoneMode = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout_query);
        init();
    }

    @Override
    protected void onDestroy() {
        if (captchaTimer != null) {
            captchaTimer.setListener(null);
            captchaTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        focusedEditText = (EditText) v;
        if (etPhone == focusedEditText) {
            linePhone.setSelected(hasFocus);
            if (hasFocus && !isFinishing()) {
                if (lineAnimator == null) {
                    lineAnimator = ObjectAnimator.ofFloat(linePhone, View.SCALE_X, 0, 1)
                            .setDuration(300L);
                }
                if (!lineAnimator.isStarted())
                    lineAnimator.start();
            }
            return;
        }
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
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void showLoading(String msg) {
        showProgressDialog(msg);
    }

    @Override
    public void hideLoading() {
        hideProgressDialog();
    }
}
