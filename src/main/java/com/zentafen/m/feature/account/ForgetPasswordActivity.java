/*
 * Requests a password-reset code for either a phone number or an email address, switching between
 * the two inputs on one screen. The visibility of phoneCodeTv is the live mode flag that submit,
 * clear and switch all test, while isPhoneMode only picks the first mode. onLoginParamsSet posts
 * type "30" without extras. Code 0 opens SendCaptchaActivity for reset and 60001 shows the
 * security dialog. Code 60002 shows a reminder whose positive button returns the phone with
 * RESULT_FORGET_PHONE and finishes; other codes show a toast.
 */
package com.zentafen.m.feature.account;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.zentafen.m.R;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.m.view.EmailAutoCompleteTextView;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.ToastUtil;

import okhttp3.Request;

/**
 * 忘记密码：输入手机号／邮箱发送验证码；弹出提示后用户点击查看，带回区号和手机号并关闭页面
 */
public class ForgetPasswordActivity extends QuickLoginActivity {
    /**
     * Result code set when the reminder dialog's positive button hands the phone number back to
     * the caller.
     */
    public static final int RESULT_FORGET_PHONE = 555;
    public static final int RESULT_FORGET_OTHER = 666;
    private TextAlertDialog mReminderDialog;
    /**
     * Regex for email addresses, read from "email_re" in shared preferences with a built-in
     * default.
     */
    private String emailPattern;
    /**
     * Initial mode only, read from the "is_phone" extra and defaulting to phone; switching modes
     * does not update it.
     */
    private boolean isPhoneMode = true;
    private EmailAutoCompleteTextView emailInput;
    /**
     * Text of the hidden input, kept so that switching modes restores what the user typed. Both
     * start empty, so the first setSelection gets 0.
     */
    private String mEmail = "";
    private String mOldPhone = "";

    @Override
    protected void onLoginParamsSet(String riskToken, String sessionID, String phone) {
        postLoginWithoutExtras(riskToken, sessionID, phone, "30", new ResponseCallback<Response<JsonElement>>() {
            @Override
            public void onBefore(Request request, int taskID) {
                // Each callback returns early once the activity is destroyed, so no view or dialog
                // is touched after teardown.
                if(isDestroyed()){
                    return;
                }
                showLoadingView();
            }

            @Override
            public void onFinish(int taskID) {
                if(isDestroyed()){
                    return;
                }
                hideLoadingView();
            }

            @Override
            public void onSuccess(Response<JsonElement> response) {
                if(isDestroyed()){
                    return;
                }
                if (response.getCode() == 60001) {
                    showSecurityDialog();
                } else if (response.getCode() == 60002) {
                    showForgetReminderDialog();
                } else if (response.getCode() == 0) {
                    // Same countdown rule as binding: "mintime" from the data object, or 60
                    // seconds when it is absent or unreadable.
                    long time = 60;
                    try {
                        JsonElement data = response.getData();
                        if (data != null && data.isJsonObject()) {
                            time = data.getAsJsonObject().get("mintime").getAsLong();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    Intent intent = SendCaptchaActivity.newResetIntent("", ForgetPasswordActivity.this, loginWebUrl, phoneCode,
                            phone, time, sessionID, riskToken);
                    startActivity(intent);
                } else {
                    // Routed through onError, which also checks isDestroyed before showing the
                    // toast.
                    onError(response.getMessage(), null);
                }

            }

            @Override
            public void onError(String message, Throwable t) {
                if(isDestroyed()){
                    return;
                }
                ToastUtil.show(message);
            }
        });
    }

    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        // Registers this activity as the email field's focus, text and editor-action listener,
        // with Done as its IME action, so onEditorAction submits from this field too.
        emailInput = findViewById(R.id.et_mail);
        emailInput.setOnFocusChangeListener(this);
        emailInput.addTextChangedListener(this);
        emailInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailInput.setOnEditorActionListener(this);
        needsCleanup = false;
        titleTv.setText(R.string.account_login_forget_password);
        subTitleTv.setText(R.string.forget_the_password_sub);
        // Runs after emailInput is found, since both mode methods change its visibility.
        if(isPhoneMode){
            showPhoneMode();
        } else {
            showEmailMode();
        }
    }

    @Override
    protected void onBeforSetContentView() {
        super.onBeforSetContentView();
        Intent intent = getIntent();
        // Only an explicit extra overrides the phone-mode default.
        if(intent.hasExtra("is_phone")){
            isPhoneMode = intent.getBooleanExtra("is_phone", true);
        }
        emailPattern = SpUtil.getString("email_re", "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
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
                // The one clear button empties whichever input is visible in the current mode.
                if(phoneCodeTv.getVisibility() == View.VISIBLE){
                    phoneEt.setText("");
                } else {
                    emailInput.setText("");
                }
                v.setVisibility(View.GONE);
                break;
            case R.id.btn_confirm:
                submitPhone();
                break;
            case R.id.tv_login_by_password:
                // Switching saves the text of the input being hidden and restores the one being
                // shown, with the cursor at its end. For example, typing a phone, switching to
                // email and switching back puts the phone text back.
                if(phoneCodeTv.getVisibility() == View.VISIBLE){
                    showEmailMode();
                    mOldPhone = phoneEt.getPhone();
                    emailInput.setText(mEmail);
                    emailInput.setSelection(mEmail.length());
                } else {
                    showPhoneMode();
                    mEmail = emailInput.getText().toString().trim();
                    phoneEt.setText(mOldPhone);
                    phoneEt.setSelection(mOldPhone.length());
                }
                break;
        }
    }

    private void submitPhone() {
        if (phoneCodeTv.getVisibility() == View.VISIBLE) {
            // Phone mode joins area code and number through phone_format. Email mode sends the
            // trimmed address through the same proceedWithPhone path once validateEmail accepts
            // it.
            String phone = getString(R.string.phone_format, phoneCode.getCode(), phoneEt.getPhone());
            if (isPhoneValid(phone)) {
                proceedWithPhone(phone);
            }
        } else {
            String email = emailInput.getText().toString().trim();
            if (validateEmail(email)) {
                proceedWithPhone(email);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done submits like the confirm button; other actions fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPhone();
            return true;
        }
        return false;
    }

    /**
     * @param isPhone   isPhone
     * @return intent
     */
    public static Intent newIntent(Context context, boolean isPhone) {
        Intent intent = new Intent(context, ForgetPasswordActivity.class);
        // The flag decides whether the screen opens in phone or email mode.
        intent.putExtra("is_phone", isPhone);
        return intent;
    }

    private void showForgetReminderDialog() {
        // Built once and reused; the negative button gets no listener of its own.
        if (mReminderDialog == null) {
            mReminderDialog = new TextAlertDialog(this);
            mReminderDialog.setTitle(null);
            mReminderDialog.setMessageWithGravity(getString(R.string.forget_reminder_message),
                    Gravity.CENTER, 18.0f, ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_84));
            mReminderDialog.setPositiveButtonStyled(getString(R.string.forget_reminder_btn_positive),
                    15.0f, ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_blue_254fcb),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Returns the whole phoneCode object plus its code and the typed
                            // number, so the caller gets both the area code and the phone.
                            Intent intent = new Intent();
                            intent.putExtra("forget_password_phone", phoneCode);
                            intent.putExtra("login_phone_code", phoneCode.getCode());
                            intent.putExtra("login_phone", phoneEt.getPhone());
                            setResult(RESULT_FORGET_PHONE, intent);
                            finish();
                        }
                    });
            mReminderDialog.setNegativeButtonStyled(getString(R.string.forget_reminder_btn_negative),
                    15.0f, ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_696e7c),
                    null);
        }

        if (!mReminderDialog.isShowing() && !isFinishing()) {
            mReminderDialog.show();
        }
    }

    private boolean validateEmail(String email) {
        // On a mismatch, shows the email error text and disables phoneLine. On a match, hides the
        // error with INVISIBLE, which keeps its layout space, and re-enables the line.
        if (!email.matches(emailPattern)) {
            phoneErrorTv.setText(R.string.login_email_error);
            phoneErrorTv.setVisibility(View.VISIBLE);
            phoneLine.setEnabled(false);
            return false;
        } else {
            phoneErrorTv.setVisibility(View.INVISIBLE);
            phoneLine.setEnabled(true);
        }
        return true;
    }


    private void showEmailMode() {
        // Email mode hides the area code and phone input, and loginByPasswordTv becomes the switch
        // back to phone mode.
        phoneCodeTv.setVisibility(View.GONE);
        emailInput.setVisibility(View.VISIBLE);
        phoneEt.setVisibility(View.GONE);
        phoneOrEmailTv.setVisibility(View.VISIBLE);
        loginByPasswordTv.setText(R.string.forget_the_password_p);
        phoneOrEmailTv.setText(R.string.logout_query_go_m);
        emailInput.setHint(R.string.login_input_email);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    private void showPhoneMode() {
        // Phone mode restricts the keyboard to digits and hides phoneOrEmailTv.
        phoneEt.setVisibility(View.VISIBLE);
        emailInput.setVisibility(View.GONE);
        phoneCodeTv.setVisibility(View.VISIBLE);
        phoneOrEmailTv.setVisibility(View.GONE);
        loginByPasswordTv.setText(R.string.forget_the_password_m);
        phoneOrEmailTv.setText(R.string.logout_query_go_p);
        phoneEt.setHint(R.string.login_input_phone_number);
        phoneEt.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
