/*
 * Code-entry screen for three flows chosen by captchaType: sign-in by phone, phone binding through
 * loginByWeixin, and password reset. The static factories pack phone, type, countdown and risk
 * session into the intent. onBeforSetContentView unpacks them, and init starts the resend
 * countdown, which also records a CaptchaHistory entry. A complete code goes to the request that
 * matches the type; for reset, a passed check opens ResetPasswordsActivity with a check token, and
 * this page finishes when it returns. Resends pass a network check and showRiskCheck, after which
 * onLoginParamsSet stores the new risk session and restarts the countdown. The page closes itself
 * once it has been open too long.
 */
package com.zentafen.m.feature.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zentafen.m.R;
import com.zentafen.m.model.Account;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.m.tool.CountDownHelper;
import com.zentafen.app.util.AccountSaver;
import com.zentafen.m.view.CaptchaLayout;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.ToastUtil;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * 发送验证码页.
 */
public class SendCaptchaActivity extends BaseLoginActivity implements CaptchaLayout.InputListener {

    /**
     * 短信验证码类型：登录.
     */
    public static final String TYPE_LOGIN = "40";
    /**
     * 短信验证码类型：绑定手机
     */
    public static final String TYPE_BIND = "41";
    /**
     * 短信验证码类型：重置密码.
     */
    public static final String TYPE_RESET = "30";

    /**
     * intent key.
     */
    public static final String KEY_CAPTCHA_TYPE = "send_captcha_type";
    /**
     * intent key，倒计时秒数.
     */
    public static final String KEY_COUNTDOWN = "send_captcha_countdown";

    /**
     * Set from a successful reset check and passed to ResetPasswordsActivity. It keeps its
     * previous value, initially null, when the response lacks check_token.
     */
    private String checkToken;
    /**
     * 短信验证码类型，{@link #TYPE_LOGIN}，{@link #TYPE_BIND}，{@link #TYPE_RESET}.
     */
    private String captchaType;
    /**
     * May be in region-dash-number form, which formatPhone turns into +region with grouped digits
     * for the tip.
     */
    private String phone;
    /**
     * Created on the first startCountdown and reused for every resend.
     */
    private CountDownHelper countdownTimer;
    private TextView sendButton;
    private TextView tipView;
    private TextView errorView;
    private CaptchaLayout captchaLayout;
    /**
     * Built once by showReminderDialog and reused afterwards.
     */
    private TextAlertDialog reminderDialog;
    /**
     * Current risk session. setSecuritySession keeps this, riskToken and loginParam in step.
     */
    private String sessionId;
    private String riskToken;
    /**
     * 60 unless the intent carries a positive countdown or a resend response supplies mintime.
     */
    private long countdownSeconds = 60;
    /**
     * Set when the instance is created. finishIfExpired measures the page's age from it.
     */
    private long pageOpenTime = TimeUtil.currentTimeMillis();
    /**
     * Parsed from the login_wx_info JSON extra. It is null when the extra is absent, which also
     * leaves out exclude_open_id on resend.
     */
    private ArrayMap<String, String> wxInfo;
    /**
     * The risk session the code was sent under ("session_id", "risk_token"), sent with the
     * sign-in so the server can match the two; renewed when a resend passes a new check.
     */
    private final ArrayMap<String, String> loginParam = new ArrayMap<>();

    /**
     * 短信验证码登录.
     */
    public static Intent newLoginIntent(String userTag, Context context, String redirectTo,
                                        PhoneCode phoneCode, @NonNull String phone,
                                        long countdown, String sessionId, String riskToken) {

        Intent intent = buildIntent(userTag, context, redirectTo, phoneCode, phone, TYPE_LOGIN, countdown, sessionId, riskToken);
        return intent;
    }

    /**
     * 微账户，绑定手机号(首次登录).
     */
    public static Intent newWxBindIntent(String userTag,
                                         Context context,
                                         String redirectTo,
                                         PhoneCode phoneCode,
                                         @NonNull String phone,
                                         long countdown,
                                         String wxInfo,
                                         String sessionId,
                                         String riskToken) {

        Intent intent = buildIntent(userTag, context, redirectTo, phoneCode, phone, TYPE_BIND, countdown, sessionId, riskToken);
        // The raw JSON string stays in the intent. It is parsed into wxInfo and copied into each
        // CaptchaHistory record.
        intent.putExtra("login_wx_info", wxInfo);
        return intent;
    }

    /**
     * 重置密码.
     */
    public static Intent newResetIntent(String userTag, Context context, String redirectTo, PhoneCode phoneCode, @NonNull String phone,
                                        long countdown, String sessionId, String riskToken) {

        Intent intent = buildIntent(userTag, context, redirectTo, phoneCode, phone, TYPE_RESET, countdown, sessionId, riskToken);
        return intent;
    }

    /**
     * An empty redirectTo or userTag is left out. The other extras are always put, even when null.
     */
    private static Intent buildIntent(String userTag, Context context, String redirectTo,
                                      PhoneCode phoneCode, @NonNull String phone, String captchaType,
                                      long countdown, String sessionId, String riskToken) {

        Intent intent = new Intent(context, SendCaptchaActivity.class);
        if (!TextUtils.isEmpty(redirectTo)) {
            intent.putExtra("login_web_url", redirectTo);
        }

        if (!TextUtils.isEmpty(userTag)) {
            intent.putExtra("login_from_where", userTag);
        }
        intent.putExtra("login_phone", phone);
        intent.putExtra("login_phone_code", phoneCode);
        intent.putExtra(KEY_CAPTCHA_TYPE, captchaType);
        intent.putExtra(KEY_COUNTDOWN, countdown);
        intent.putExtra("security_session_id", sessionId);
        intent.putExtra("security_risk_token", riskToken);
        return intent;
    }

    /**
     * Needs a non-null phone, since formatPhone calls contains on it. The countdown starts at once
     * with countdownSeconds.
     */
    private void init() {
        sendButton = (TextView) findViewById(R.id.tv_send);
        sendButton.setOnClickListener(this);

        tipView = (TextView) findViewById(R.id.tv_tip);
        tipView.setText(getString(R.string.captcha_to, formatPhone(phone, ' ')));

        errorView = findViewById(R.id.tv_error);

        captchaLayout = (CaptchaLayout) findViewById(R.id.CaptchaLayout);
        captchaLayout.setOnInputListener(this);


        startCountdown(countdownSeconds);
    }

    /**
     * Every call saves a new CaptchaHistory stamped with the current time, including the first
     * call from init.
     */
    private void startCountdown(final long seconds) {
        if (countdownTimer == null) {
            countdownTimer = new CountDownHelper();
            // The listener is attached only once. onStart disables the send button, and onFinish
            // re-enables it with the resend label.
            countdownTimer.setListener(new CountDownHelper.CountDownListener() {

                @Override
                public void onTick(long secondsLeft) {
                    sendButton.setText(getString(R.string.captcha_waiting, String.valueOf(secondsLeft)));
                }

                @Override
                public void onFinish() {
                    sendButton.setText(R.string.captcha_resend);
                    sendButton.setEnabled(true);
                }

                @Override
                public void onStart() {
                    sendButton.setText(getString(R.string.captcha_waiting, String.valueOf(seconds)));
                    sendButton.setEnabled(false);
                }
            });
        }

        CaptchaHistory captchaHistory = new CaptchaHistory(phone, captchaType, sessionId,
                riskToken, seconds, TimeUtil.currentTimeMillis());

        // For the bind flow the raw login_wx_info string is stored with the history record.
        if (getIntent().hasExtra("login_wx_info")) {
            String s_wxInfo = getIntent().getStringExtra("login_wx_info");
            captchaHistory.setWxInfo(s_wxInfo);
        }

        CaptchaHistory.save(captchaHistory);

        // The reused timer gets its new duration before each start.
        countdownTimer.setCountdown(seconds);
        countdownTimer.start();
    }

    private static void showKeyboard(View focusView) {
        KeyboardUtil.showKeyboard(focusView);
    }

    /**
     * For the reset type it returns false and shows nothing, since only login and bind have a
     * message. The message is chosen only when the dialog is first built.
     */
    private boolean showReminderDialog() {
        if (reminderDialog == null) {
            String message;
            if (TYPE_LOGIN.equals(captchaType)) {
                message = getString(R.string.captcha_reminder_message_login);
            } else if (TYPE_BIND.equals(captchaType)) {
                message = getString(R.string.captcha_reminder_message_bind);
            } else {
                message = null;
            }

            if (TextUtils.isEmpty(message)) {
                return false;
            }

            reminderDialog = new TextAlertDialog(this);
            reminderDialog.setTitle(null);

            // Padding of 6 dp left and right and 30 dp top and bottom around the centred message.
            int left = DensityUtils.dp2px(6);
            int top = DensityUtils.dp2px(30);
            reminderDialog.setMessageWithGravity(message, Gravity.CENTER, 16,
                    ContextCompat.getColor(this, R.color.textColor_28),
                    new Rect(left, top, left, top))
                    .setPositiveButton(getString(R.string.common_confirm), this)
                    .setNegativeButton(getString(R.string.common_cancel), this);
        }

        // Skipped while the dialog is already showing or the activity is finishing.
        if (!reminderDialog.isShowing() && !isFinishing()) {
            reminderDialog.show();
        }
        return true;
    }

    private void finishIfExpired() {
        // 3,000,000 ms is 50 minutes from pageOpenTime.
        if (TimeUtil.currentTimeMillis() - pageOpenTime > 3000000L) {
            finish();
        }
    }

    @Override
    protected void onToolbarCreated(Toolbar toolbar) {
        super.onToolbarCreated(toolbar);
        // Makes the toolbar title bold.
        TextView titleTextView = appBarHelper.getToolbar().getTitleView();
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_send) {
            // Clears every box before requesting a new code.
            captchaLayout.clearAll();
            sendCaptchaIfOnline(phone);
        } else if (reminderDialog != null) {
            // Confirm leaves the page through the default back handling. Cancel dismisses the
            // dialog and brings the keyboard back to the focused view after 200 ms.
            if (view == reminderDialog.getPositiveButton()) {
                reminderDialog.dismiss();
                //点击确定
                super.onBackPressed();
            } else if (view == reminderDialog.getNegativeButton()) {
                reminderDialog.dismiss();
                final View focusView = getCurrentFocus();
                if (focusView != null) {
                    focusView.postDelayed(() -> showKeyboard(focusView), 200);
                }
            }
        }
    }

    /**
     * Nothing happens offline. The risk check runs only when checkNetwork passes.
     */
    private void sendCaptchaIfOnline(String phone) {
        if (checkNetwork()) {
            showRiskCheck(phone);
        }
    }

    @Override
    public void onInputChanged(Editable[] contents, boolean complete) {
        // Any edit hides the previous error.
        errorView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onInputComplete(String captcha) {

        ResponseCallback<Response<JsonElement>> loginCallback = new ResponseCallback<Response<JsonElement>>() {
            // Captured in onBefore so that AccountSaver.save receives the URL of the login request
            // that produced the account.
            private HttpUrl requestUrl;

            @Override
            public void onBefore(Request request, int retryCount) {
                showProgressDialog(getString(R.string.logining));
                requestUrl = request.url();
            }


            @Override
            public void onFinish(int retryCount) {
                // Hides the progress dialog shown in onBefore and brings the keyboard back to the
                // focused view after 200 ms.
                hideProgressDialog();

                final View focusView = getCurrentFocus();
                if (focusView != null) {
                    focusView.postDelayed(() -> showKeyboard(focusView), 200);
                }
            }

            @Override
            public void onSuccess(final Response<JsonElement> response) {
                int code = response.getCode();
                // Codes 100 and 101 clear the boxes and show the server message inline rather than
                // as a toast.
                if (code == 100 || code == 101) {
                    captchaLayout.clearAll();
                    errorView.setText(response.getMessage());
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }

                JsonElement data = response.getData();
                // Success needs code 0 and non-null data, which Gson maps onto Account.
                if (response.getCode() == 0 && data != null && !data.isJsonNull()) {
                    try {
                        Gson gson = new Gson();
                        Account account = gson.fromJson(data, Account.class);

                        AccountSaver.save(requestUrl, account);
                        SendCaptchaActivity.this.onLoginSuccess(account);
                        // The phone is stored under login_phone only after the account was saved
                        // and handed to onLoginSuccess.
                        SpUtil.putString("login_phone", phone);
                    } catch (Exception e) {
                        // A parse or save failure is reported as the generic login failure.
                        onError(AppContextHolder.getContext().getString(R.string.login_failed), null);
                    }
                } else {
                    onError(response.getMessage(), null);
                }
            }

            @Override
            public void onError(String message, Throwable e) {
                // The boxes are cleared so the whole code is retyped. An empty message falls back
                // to the generic login failure text.
                captchaLayout.clearAll();
                ToastUtil.show(TextUtils.isEmpty(message)
                        ? AppContextHolder.getContext().getString(R.string.login_failed)
                        : message);
            }
        };

        // Login and bind sign in directly. Bind also sends TYPE_BIND and wxInfo.
        if (TYPE_LOGIN.equals(captchaType)) {
            ServerApi.getInstance().loginByMobile(phone, captcha, loginParam, loginCallback);
        } else if (TYPE_BIND.equals(captchaType)) {
            ServerApi.getInstance().loginByWeixin(phone, captcha, TYPE_BIND, loginParam, wxInfo, loginCallback);
        } else {
            // Any other type, null included, is handled as reset and checked through sendCallback.
            ServerApi.getInstance().checkCode(phone, captcha, TYPE_RESET, sendCallback);
        }
    }

    /**
     * Handles the reset code check. Code 0 opens ResetPasswordsActivity; anything else toasts and
     * re-enables the send button.
     */
    ResponseCallback<Response<JsonElement>> sendCallback = new ResponseCallback<Response<JsonElement>>() {

        @Override
        public void onSuccess(final Response<JsonElement> response) {
            if (response.getCode() != 0) {
                onError(response.getMessage(), null);
                return;
            }

            try {
                JsonElement data = response.getData();
                if (data != null && data.isJsonObject()) {
                    // A missing check_token throws and is swallowed, so checkToken keeps its
                    // previous value.
                    checkToken = data.getAsJsonObject().get("check_token").getAsString();
                }
            } catch (Exception e) {
            }

            Intent intent = ResetPasswordsActivity.newIntent(SendCaptchaActivity.this, phone, checkToken);
            // Uses request code 101. For that code onActivityResult finishes this page, whatever
            // the result.
            startActivityForResult(intent, 101);
        }

        @Override
        public void onError(String message, Throwable e) {
            ToastUtil.show(message);
            sendButton.setText(R.string.captcha_resend);
            sendButton.setEnabled(true);
        }
    };

    @Override
    protected void onLoginParamsSet(String riskToken, String sessionId, String account) {
        setSecuritySession(sessionId, riskToken);
        ResponseCallback<Response<JsonElement>> responseCallback = new ResponseCallback<Response<JsonElement>>() {
            @Override
            public void onSuccess(final Response<JsonElement> response) {
                int code = response.getCode();
                // Codes 50000 and 50001 show the message and close the page instead of allowing
                // another resend.
                if (code == 50000 || code == 50001) {
                    onError(response.getMessage(), null);
                    finish();
                    return;
                }

                if (response.getCode() != 0) {
                    onError(response.getMessage(), null);
                    return;
                }

                try {
                    JsonElement data = response.getData();
                    if (data != null && data.isJsonObject()) {
                        // mintime replaces countdownSeconds. If it is missing or not a number, the
                        // exception is swallowed and the previous value stays.
                        countdownSeconds = data.getAsJsonObject().get("mintime").getAsLong();
                    }
                } catch (Exception e) {
                }

                final View focusView = getCurrentFocus();
                if (focusView != null) {
                    KeyboardUtil.showKeyboard(focusView);
                }

                // Restarts the countdown, which also saves a fresh CaptchaHistory.
                startCountdown(countdownSeconds);
            }

            @Override
            public void onError(String message, Throwable e) {
                ToastUtil.show(message);
                sendButton.setText(R.string.captcha_resend);
                sendButton.setEnabled(true);
            }
        };
        // Bind adds account_type "4", plus exclude_open_id taken from access_info_openid when
        // wxInfo has entries.
        if (TYPE_BIND.equals(captchaType)) {
            ArrayMap<String, String> extraPara = new ArrayMap<>();
            extraPara.put("account_type", "4");
            if (wxInfo != null && !wxInfo.isEmpty()) {
                extraPara.put("exclude_open_id", wxInfo.get("access_info_openid"));
            }
            postLogin(riskToken, sessionId, account, captchaType,
                    extraPara, responseCallback);

        } else if (TYPE_LOGIN.equals(captchaType)) {
            // Login and reset send the same request without extra parameters.
            postLoginWithoutExtras(riskToken, sessionId, account, captchaType,
                    responseCallback);
        } else {
            postLoginWithoutExtras(riskToken, sessionId, account, captchaType,
                    responseCallback);
        }
    }

    /**
     * The fields and loginParam change together, so the stored session and the one sent on sign-in
     * match.
     */
    private void setSecuritySession(String sessionId, String riskToken) {
        this.sessionId = sessionId;
        this.riskToken = riskToken;
        loginParam.put("session_id", sessionId);
        loginParam.put("risk_token", riskToken);
    }

    @Override
    protected boolean isOutsideEditText(final View focusView, final MotionEvent ev) {
        return false;
    }

    @Override
    protected void onBeforSetContentView() {
        super.onBeforSetContentView();
        Intent intent = getIntent();

        // phone, type and risk session come from the extras that buildIntent put.
        phone = intent.getStringExtra("login_phone");
        captchaType = intent.getStringExtra(KEY_CAPTCHA_TYPE);
        setSecuritySession(intent.getStringExtra("security_session_id"), intent.getStringExtra("security_risk_token"));

        // A missing extra yields the default 60, and zero or negative values are ignored. For
        // example, 0 keeps 60 and 45 gives 45.
        long countdown = intent.getLongExtra(KEY_COUNTDOWN, countdownSeconds);
        if (countdown > 0) {
            countdownSeconds = countdown;
        }

        if (intent.hasExtra("login_wx_info")) {
            String s_wxInfo = intent.getStringExtra("login_wx_info");
            // The TypeToken carries the generic ArrayMap<String, String> type so that Gson builds
            // a string map.
            wxInfo = new Gson().fromJson(s_wxInfo, new TypeToken<ArrayMap<String, String>>() {
            }.getType());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_captcha);
    }

    @Override
    protected boolean onCreateCommonAppBar() {
        return true;
    }

    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Expiry is checked on every resume.
        finishIfExpired();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Expiry is also checked one second after pausing, with captchaLayout used to post the
        // delayed check.
        captchaLayout.postDelayed(() -> finishIfExpired(), 1000L);
    }

    @Override
    protected void onDestroy() {
        if (countdownTimer != null) {
            // The listener is detached before cancelling, so the timer no longer drives sendButton
            // once the activity is gone.
            countdownTimer.setListener(null);
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only 101, the reset page request, finishes this page.
            case 101:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 原始电话号码为区号-电话号码格式时，格式化为 +区号 电话号码.
     */
    private String formatPhone(String tmp, char space) {

        // Without a dash the string is returned unchanged. Example: 86-13812345678 gives region 86
        // and digits 13812345678, and the result is +86 138 1234 5678.
        if (!tmp.contains("-"))
            return tmp;
        String region = tmp.substring(0, tmp.indexOf("-"));
        tmp = tmp.substring(region.length() + 1);


        //格式化电话号码，3-4-4
        StringBuilder phoneBuilder = new StringBuilder();
        int len = tmp.length();
        for (int i = 0; i < len; i++) {

            // Spaces are dropped except at input positions 3 and 8, so an already grouped number
            // like 138 1234 5678 passes through unchanged.
            if (i != 3 && i != 8 && tmp.charAt(i) == space)
                continue;

            phoneBuilder.append(tmp.charAt(i));

            int curLen = phoneBuilder.length();
            // When the built text reaches 4 or 9 characters and its last one is not a space, a
            // space goes in before it. So 1381 becomes 138 1, and later 138 12345 becomes 138 1234
            // 5.
            if ((curLen == 4 || curLen == 9))
                if (phoneBuilder.charAt(curLen - 1) != space)
                    phoneBuilder.insert(curLen - 1, space);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("+");
        sb.append(region);
        sb.append(" ");
        sb.append(phoneBuilder);

        return sb.toString();
    }
}
