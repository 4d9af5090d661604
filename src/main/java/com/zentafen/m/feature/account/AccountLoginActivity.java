/*
 * Runs a login screen where an email or phone number and a password are entered. init binds the
 * views, and one set of focus, text, editor-action and click listeners serves both inputs;
 * focusedInput tells the shared text watcher which field changed. Submitting trims both fields and
 * checks the account against a regex only when it looks like an email. It then sends the account
 * with the RSA-encrypted password. createLoginCallback turns server codes into inline errors, the
 * security dialog or the base class's onLoginSuccess. When the phone code catalogue arrives,
 * possibly off the main thread, it fills in the default code and a saved phone.
 */
package com.zentafen.m.feature.account;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zentafen.m.R;
import com.zentafen.m.feature.security.ZZCSecuritySwitch;
import com.zentafen.m.model.Account;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.app.util.AccountSaver;
import com.zentafen.app.util.LocaleUtil;
import com.zentafen.m.view.EmailAutoCompleteTextView;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.ToastUtil;

import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Request;

import com.calneno.common.util.ContextUtils;
import loading.LoadingView;

/**
 * One instance is the listener for focus, text, editor actions, loading and (through the base
 * class) clicks, so every callback has to work out from its arguments or from focusedInput which
 * view it is dealing with.
 */
public class AccountLoginActivity extends BaseLoginActivity implements View.OnFocusChangeListener, TextWatcher, LoadingView, TextView.OnEditorActionListener {
    private Activity activity;
    private EmailAutoCompleteTextView emailInput;
    /**
     * The full address check used by isEmailValid; init reads it from the SpUtil key "email_re"
     * and falls back to the built-in expression when nothing is stored.
     */
    private String emailRegex;
    private View emailLine;
    /**
     * A looser "looks like an email" test: any letter or '@' anywhere. For example, "13800000000"
     * fails it and skips address validation, while "a1" passes and is then checked against
     * emailRegex.
     */
    private String emailPattern;
    private TextView emailErrorView;
    private TextView confirmButton;
    private TextView noPasswordView;
    private TextView forgetPasswordView;
    /**
     * The last view passed to onFocusChange. TextWatcher callbacks receive no view, so
     * afterTextChanged relies on this to decide whose delete button to update.
     */
    private EditText focusedInput;
    /**
     * Created once and shared by both fields, so it stays bound to the underline of whichever
     * field gained focus first.
     */
    private ObjectAnimator focusAnimator;
    private EditText passwordInput;
    private View passwordLine;
    private TextView passwordErrorView;
    private ImageView deleteEmailButton;
    private ImageView deletePasswordButton;
    private ImageView passwordToggleButton;
    private ImageView backButton;
    /**
     * The last values read by submitLogin; onAgree resends them, so they are already set by the
     * time the security dialog can appear.
     */
    private String email;
    private String password;
    private boolean passwordVisible = false;
    private int loginFailCount;
    /**
     * Created lazily by showErrorDialog and reused for every later message.
     */
    private TextAlertDialog passwordHintDialog;

    /**
     * Called from onCreate after setContentView, because every findViewById here needs the
     * inflated layout. Listeners are attached before requestFocus, so the initial focus passes
     * through onFocusChange and sets focusedInput to the account field.
     */
    private void init() {
        this.activity = this;
        this.loadingView = (ImageView) findViewById(R.id.iv_loading);
        this.backButton = (ImageView) findViewById(R.id.iv_back);
        this.backButton.setOnClickListener(this);
        this.emailInput = (EmailAutoCompleteTextView) findViewById(R.id.et_p_m);
        this.emailInput.setOnFocusChangeListener(this);
        this.emailInput.addTextChangedListener(this);
        // 5 is EditorInfo.IME_ACTION_NEXT; onEditorAction answers it by making the password field
        // focusable.
        this.emailInput.setImeOptions(5);
        this.emailInput.setOnEditorActionListener(this);
        this.passwordInput = (EditText) findViewById(R.id.et_password);
        this.passwordInput.setOnFocusChangeListener(this);
        this.passwordInput.addTextChangedListener(this);
        // 6 is EditorInfo.IME_ACTION_DONE, which onEditorAction turns into a submit.
        this.passwordInput.setImeOptions(6);
        this.passwordInput.setOnEditorActionListener(this);
        this.deleteEmailButton = (ImageView) findViewById(R.id.iv_delete_phone);
        this.deletePasswordButton = (ImageView) findViewById(R.id.iv_delete_password);
        this.deleteEmailButton.setOnClickListener(this);
        this.deletePasswordButton.setOnClickListener(this);
        this.passwordToggleButton = (ImageView) findViewById(R.id.iv_password);
        this.passwordToggleButton.setOnClickListener(this);
        this.emailLine = findViewById(R.id.line_phone);
        this.passwordLine = findViewById(R.id.line_phone1);
        this.emailErrorView = (TextView) findViewById(R.id.tv_email_error_tip);
        this.passwordErrorView = (TextView) findViewById(R.id.tv_password_error_tip);
        this.confirmButton = (TextView) findViewById(R.id.btn_confirm);
        // Stays disabled until afterTextChanged sees both fields non-empty.
        this.confirmButton.setEnabled(false);
        this.confirmButton.setOnClickListener(this);
        this.noPasswordView = (TextView) findViewById(R.id.tv_no_password);
        this.noPasswordView.setOnClickListener(this);
        this.forgetPasswordView = (TextView) findViewById(R.id.tv_forget_password);
        this.forgetPasswordView.setOnClickListener(this);
        this.emailRegex = SpUtil.getString("email_re", "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
        this.emailPattern = ".*[a-zA-Z@]+.*";
        // Starts loading the phone code catalogue; the resulting loadPhoneCodes call may put a
        // saved phone into the account field.
        initPhoneCodes2();
        this.emailInput.setFocusable(true);
        this.emailInput.setFocusableInTouchMode(true);
        this.emailInput.requestFocus();
        this.emailInput.setImeOptions(5);
    }

    /**
     * Returns true and hides the error when the text matches emailRegex; otherwise it shows the
     * error text and disables the underline view. Both branches leave the UI in a consistent
     * state, so it is safe to call on every focus loss.
     */
    private boolean isEmailValid(String email) {
        if (!email.matches(this.emailRegex)) {
            this.emailErrorView.setText(R.string.login_email_error);
            this.emailErrorView.setVisibility(View.VISIBLE);
            this.emailLine.setEnabled(false);
            return false;
        }
        this.emailErrorView.setVisibility(View.INVISIBLE);
        this.emailLine.setEnabled(true);
        return true;
    }

    /**
     * Both fields are trimmed, so leading or trailing spaces in a password are never sent. Text
     * with no letter and no '@' skips the regex entirely and goes straight to requestLogin.
     */
    private void submitLogin() {
        this.email = this.emailInput.getText().toString().trim();
        this.password = this.passwordInput.getText().toString().trim();
        // Input containing letters or '@' is treated as an email address and validated first
        if (Pattern.compile(this.emailPattern).matcher(this.email).matches() && !isEmailValid(this.email)) {
            return;
        }
        requestLogin(this.email, this.password);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, AccountLoginActivity.class);
    }

    /**
     * Does nothing when checkNetwork returns false. The password passes through encryptPassword
     * first, and loginWebUrl from the launch intent goes along with the request.
     */
    private void requestLogin(String email, String password) {
        if (checkNetwork()) {
            ServerApi serverApi = ServerApi.getInstance();
            String loginWebUrl = this.loginWebUrl;
            serverApi.loginByAccountEncrypt(email, encryptPassword(password), loginWebUrl, createLoginCallback());
        }
    }

    private void initPhoneCodes2() {
        initPhoneCodes();
    }

    /**
     * Once loginFailCount is above 2 and the password is hidden, closing the hint dialog switches
     * the field to visible text and swaps the toggle's background.
     */
    private void onPasswordDialogDismiss(DialogInterface dialog) {
        if (this.loginFailCount > 2 && !this.passwordVisible) {
            this.passwordVisible = true;
            this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            this.passwordToggleButton.setBackgroundResource(R.drawable.account_login_password_show);
        }
    }

    /**
     * Puts the phone into the account field with the cursor at the end. The delete button is shown
     * here directly because afterTextChanged only updates it while the account field holds focus.
     */
    private void fillPhone(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            this.emailInput.setText(phone);
            this.emailInput.setSelection(phone.length());
            this.deleteEmailButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false without showing anything once the activity is null or finishing. The dialog is
     * built once together with its dismiss listener, and later calls only replace the message.
     * show is skipped when it is already visible.
     */
    private boolean showErrorDialog(String message) {
        if (this.activity == null || this.activity.isFinishing()) {
            return false;
        }
        if (this.passwordHintDialog == null) {
            this.passwordHintDialog = new TextAlertDialog(this.activity);
            this.passwordHintDialog.setTitle(null);
            this.passwordHintDialog.setPositiveButton(getString(R.string.common_confirm), null)
                    .setNegativeButton(null, null).setOnDismissListener(dialog -> onPasswordDialogDismiss(dialog));
        }
        int paddingHorizontal = DensityUtils.dp2px(6.0f);
        int paddingVertical = DensityUtils.dp2px(30.0f);
        // 17 is Gravity.CENTER; the message is drawn at size 16 with 6 dp horizontal and 30 dp
        // vertical padding.
        this.passwordHintDialog.setMessageWithGravity(message, 17, 16.0f, ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_28), new Rect(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical));
        if (!this.passwordHintDialog.isShowing()) {
            this.passwordHintDialog.show();
        }
        return true;
    }

    /**
     * Reached when the user agrees in the security dialog that onSuccess opens for code 60001;
     * after the base handling it resends the stored email and password.
     */
    @Override
    public void onAgree() {
        super.onAgree();
        requestLogin(this.email, this.password);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (this.emailInput == this.focusedInput) {
            if (s.length() > 0) {
                this.deleteEmailButton.setVisibility(View.VISIBLE);
            } else {
                this.deleteEmailButton.setVisibility(View.GONE);
            }
            this.emailLine.setEnabled(true);
        } else if (this.passwordInput == this.focusedInput) {
            if (s.length() > 0) {
                this.deletePasswordButton.setVisibility(View.VISIBLE);
            } else {
                this.deletePasswordButton.setVisibility(View.GONE);
            }
        }
        this.confirmButton.setEnabled(this.emailInput.length() > 0 && this.passwordInput.length() > 0);
        this.emailErrorView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onSecuritySwitch(ZZCSecuritySwitch securitySwitch, String type) {
        super.onSecuritySwitch(securitySwitch, type);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Called either on the main thread or on the worker thread started by initPhoneCodes, which is
     * why the field is filled through runOnUiThread. A saved "login_phone" value (the same string
     * as KEY_PHONE) takes priority over the locale. Example: with no saved value and locale
     * country "HK" the code is "852"; any country other than tw, hk or mo gives "86". The code is
     * applied only if the catalogue map contains it.
     */
    @Override
    protected void loadPhoneCodes(PhoneCodeInfo info) {
        if (info != null) {
            String phone = null;
            String phoneCode = null;
            // Saved value has the form "<phone code>-<phone>"
            String defaultPhoneCode = SpUtil.getString("login_phone",null);
            if (!TextUtils.isEmpty(defaultPhoneCode)) {
                // The limit of 2 keeps any further '-' inside the phone part; for example,
                // "852-1234-5678" gives code "852" and phone "1234-5678".
                String[] split = defaultPhoneCode.split("-", 2);
                String s1 = split[0];
                String s2 = split[1];
                
                phoneCode = s1;
                phone = s2;
            } else {
                String countryCode = LocaleUtil.getCountryCode();
                if ("tw".equalsIgnoreCase(countryCode)) {
                    phoneCode = "886";
                } else if ("hk".equalsIgnoreCase(countryCode)) {
                    phoneCode = "852";
                } else if ("mo".equalsIgnoreCase(countryCode)) {
                    phoneCode = "853";
                } else {
                    phoneCode = "86";
                }
            }
            PhoneCode found = info.getPhoneCodes().get(phoneCode);

            if (found != null) {
                this.phoneCode = found;
                // The lambda needs an effectively final copy, since phone is reassigned above.
                String finalPhone = phone;
                runOnUiThread(() -> fillPhone(finalPhone));
            }
        }
        // Also runs when info is null, so the base class still fetches rules, just without a
        // previous key.
        super.loadPhoneCodes(info);
    }

    @Override
    public void showLoading(String message) {
        showProgressDialog(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 555 && requestCode == (666)) {
            if (data != null) {
                String phoneCode = data.getStringExtra(KEY_PHONE_CODE);
                String phone = data.getStringExtra(KEY_PHONE);
                PhoneCode forgetCode = (PhoneCode) data.getSerializableExtra(KEY_FORGET_PASSWORD_PHONE);
                Intent intent = new Intent();
                intent.putExtra(KEY_PHONE_CODE, phoneCode);
                intent.putExtra(KEY_PHONE, phone);
                intent.putExtra(KEY_FORGET_PASSWORD_PHONE, forgetCode);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                submitLogin();
                return;
            case R.id.iv_back:
            case R.id.tv_no_password:
                finish();
                return;
            case R.id.tv_forget_password:
                String str = this.emailInput.getText().toString().trim();
                // The boolean is false when the account text contains a letter or '@', and true
                // otherwise; empty text counts as true.
                Intent intent = Pattern.compile(this.emailPattern).matcher(str).matches() ? ForgetPasswordActivity.newIntent(this.activity, false) : ForgetPasswordActivity.newIntent(this.activity, true);
                ContextUtils.getActivity(this.activity).startActivityForResult(intent, 666);
                return;
            case R.id.iv_delete_password:
                // Clearing through setText fires afterTextChanged, which disables the confirm
                // button again.
                this.passwordInput.setText((CharSequence) null);
                v.setVisibility(View.GONE);
                this.passwordErrorView.setVisibility(View.GONE);
                this.passwordLine.setEnabled(true);
                return;
            case R.id.iv_delete_phone:
                this.emailInput.setText((CharSequence) null);
                v.setVisibility(View.GONE);
                // The email error always uses INVISIBLE, so its space stays reserved, while the
                // password error above goes GONE.
                this.emailErrorView.setVisibility(View.INVISIBLE);
                this.emailLine.setEnabled(true);
                return;
            case R.id.iv_password:
                if (this.passwordVisible) {
                    this.passwordVisible = false;
                    // Changing the input type moves the cursor, so the setSelection below puts it
                    // back at the end.
                    this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    this.passwordToggleButton.setImageResource(R.drawable.account_login_password_hide);
                } else {
                    this.passwordVisible = true;
                    this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    this.passwordToggleButton.setImageResource(R.drawable.account_login_password_show);
                }
                String password = this.passwordInput.getText().toString().trim();
                this.passwordInput.setSelection(password.length());
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == 5) {
            this.passwordInput.setFocusable(true);
            return false;
        } else if (actionId != 6) {
            return false;
        } else {
            submitLogin();
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The cast holds because init registers this listener only on the two EditTexts.
        this.focusedInput = (EditText) v;
        if (this.emailInput == this.focusedInput) {
            this.emailLine.setSelected(hasFocus);
            if (!isFinishing()) {
                if (hasFocus) {
                    if (this.focusAnimator == null) {
                        // A 300 ms scaleX animation from 0 to 1 grows the underline horizontally
                        // each time the field gains focus; isStarted prevents restarting it
                        // mid-run.
                        this.focusAnimator = ObjectAnimator.ofFloat(this.emailLine, "scaleX", 0.0f, 1.0f).setDuration(300L);
                    }
                    if (!this.focusAnimator.isStarted()) {
                        this.focusAnimator.start();
                        return;
                    }
                    return;
                }
                // On focus loss the account is validated only when it looks like an email, so a
                // number without letters never gets the email error.
                this.email = this.emailInput.getText().toString().trim();
                if (Pattern.compile(this.emailPattern).matcher(this.email).matches()) {
                    isEmailValid(this.email);
                }
            }
        } else {
            this.passwordLine.setSelected(hasFocus);
            if (!isFinishing() && hasFocus) {
                if (this.focusAnimator == null) {
                    this.focusAnimator = ObjectAnimator.ofFloat(this.passwordLine, "scaleX", 0.0f, 1.0f).setDuration(300L);
                }
                if (!this.focusAnimator.isStarted()) {
                    this.focusAnimator.start();
                }
            }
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

    /**
     * Returns a new callback for each request. onBefore shows the spinner and keeps the request
     * URL, and onFinish hides the spinner again.
     */
    protected ResponseCallback<Response<Account>> createLoginCallback() {
        return new ResponseCallback<Response<Account>>() {
            private HttpUrl url;

            @Override
            public void onFinish(int source) {
                AccountLoginActivity.this.hideLoadingView();
            }

            @Override
            public void onBefore(Request request, int source) {
                AccountLoginActivity.this.showLoadingView();
                // Kept so that AccountSaver.save can store the account against this URL on
                // success.
                this.url = request.url();
            }

            @Override
            public void onSuccess(Response<Account> response) {
                int code = response.getCode();
                // Code 201 shows the server message under the password and disables its underline.
                // Code 60001 opens the security dialog, whose agreement retries through onAgree.
                // Code -2 shows the message, or a default string when it is empty, under the
                // account field.
                if (code == 201) {
                    passwordErrorView.setText(response.getMessage());
                    passwordErrorView.setVisibility(View.VISIBLE);
                    passwordLine.setEnabled(false);
                } else if (code == 60001) {
                    showSecurityDialog();
                } else if (code == -2) {
                    if (TextUtils.isEmpty(response.getMessage())) {
                        emailErrorView.setText(R.string.account_login_no);
                    } else {
                        emailErrorView.setText(response.getMessage());
                    }
                    emailErrorView.setVisibility(View.VISIBLE);
                    emailLine.setEnabled(false);
                } else {
                    Account account = response.getData();
                    // Only code 0 with non-null data counts as a login. Any other code, or code 0
                    // without an account, falls through to onError and shows the server message as
                    // a toast.
                    if (response.getCode() == 0 && account != null) {
                        AccountSaver.save(this.url, account);
                        onLoginSuccess(account);
                        return;
                    }
                    onError(response.getMessage(), null);
                }
            }

            @Override
            public void onError(String message, Throwable e) {
                ToastUtil.show(message);
            }
        };
    }

    @Override
    public void hideLoading() {
        hideProgressDialog();
    }
}
