/*
 * Lets a user choose a new password for an account after a verification step, taking the account
 * and check token from the launching intent. Typing in the single password field drives
 * afterTextChanged, which enables the confirm button from 8 characters and shows a strength hint
 * through validatePassword. Pressing confirm or the keyboard's Done action runs submitPassword,
 * which validates strictly before requestReset sends the account, the encrypted password and the
 * token through ServerApi. resetCallback shows and hides the loading view around the request,
 * toasts the server message on failure, and on success closes this screen and opens the account
 * login screen.
 */
package com.zentafen.m.feature.account;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.google.gson.JsonElement;
import com.zentafen.m.R;
import com.zentafen.m.feature.mine.model.WechatLoginViewModel;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.calneno.common.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

/**
 * The activity registers itself as the click, focus, text and editor-action listener, so every
 * view callback lands in the overridden methods below and is told apart by view id or action id.
 */
public class ResetPasswordsActivity extends BaseLoginActivity implements View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener {

    private ImageView backButton;
    private EditText passwordInput;
    private ImageView deleteButton;
    private ImageView passwordToggle;
    private View focusLine;
    private TextView errorTip;
    private TextView confirmButton;
    private ViewGroup titleLayout;
    private WechatLoginViewModel viewModel;
    private ObjectAnimator focusAnimator;
    private String passwordRegex;
    /**
     * account and checkToken come from the intent extras in onBeforSetContentView and are passed
     * unchanged to changePassword.
     */
    private String account;
    private String checkToken;
    /**
     * Starts hidden and flips on each tap of the toggle icon.
     */
    private boolean passwordVisible = false;


    /**
     * Runs from onAfterSetContentView, once the layout exists; the confirm button starts disabled
     * until afterTextChanged sees at least 8 characters.
     */
    private void init() {
        loadingView = (ImageView) findViewById(R.id.iv_loading);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        backButton = (ImageView) findViewById(R.id.iv_back);
        confirmButton.setEnabled(false);
        confirmButton.setText(R.string.reset_passwords_confirm);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        //输入
        passwordToggle = findViewById(R.id.iv_password);
        passwordToggle.setOnClickListener(this);
        deleteButton = findViewById(R.id.iv_delete_password);
        deleteButton.setOnClickListener(this);
        passwordInput = findViewById(R.id.et_password);
        passwordInput.setOnFocusChangeListener(this);
        passwordInput.addTextChangedListener(this);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setOnEditorActionListener(this);
        focusLine = findViewById(R.id.line_phone1);
        errorTip = (TextView) findViewById(R.id.tv_password_error_tip);
        titleLayout = (ViewGroup) findViewById(R.id.vg_title);
        // The view model is scoped to this activity and added as a lifecycle observer so it
        // receives this screen's lifecycle events; its redirectUrl is taken from loginWebUrl.
        viewModel = ViewModelProviders.of(this).get(WechatLoginViewModel.class);
        getLifecycle().addObserver(viewModel);
        viewModel.redirectUrl = loginWebUrl;
        passwordRegex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{9,}$";

        initData();
        // Focus is requested after the focus listener is attached, so onFocusChange runs and plays
        // the underline animation when the screen opens.
        passwordInput.setFocusable(true);
        passwordInput.setFocusableInTouchMode(true);
        passwordInput.requestFocus();
    }

    // 统计包含的字符种类数：数字、小写字母、大写字母、其他字符
    private int evaluateStrength(String text) {
        // Counts from 0 to 4, one for each kind present; e.g. "Abc123def" has a digit, lowercase
        // and uppercase, giving 3, while "abc123def" gives 2.
        int strength = 0;
        if (matches2(".*\\d+.*", text)) {
            ++strength;
        }

        if (matches2(".*[a-z]+.*", text)) {
            ++strength;
        }

        if (matches2(".*[A-Z]+.*", text)) {
            ++strength;
        }

        // Any character outside ASCII letters and digits, including spaces or non-Latin letters,
        // counts as the fourth kind.
        if (matches2(".*[^0-9a-zA-Z]+.*", text)) {
            ++strength;
        }

        return strength;
    }

    /**
     * With isFocus false (live typing) only the letter-and-digit check can fail, and that failure
     * leaves the tip untouched. With isFocus true (submit) a failure also shows the red
     * requirement tip and disables the underline, and a length under 9 is rejected.
     */
    private boolean validatePassword(String text, boolean isFocus) {
        // The two lookaheads reject text whose tail from the match point is only digits and
        // symbols or only letters and symbols, so "123456789" and "abcdefghi" fail while
        // "abc123def" passes; passing means at least one letter and one digit are present.
        if (!Pattern.compile(".*(?![0-9_\\W]+$)(?![a-zA-Z_\\W]+$)[0-9A-Za-z]+.*").matcher(text).matches()) {
            if (isFocus) {
                errorTip.setText(R.string.reset_passwords_title_sub);
                errorTip.setVisibility(View.VISIBLE);
                focusLine.setEnabled(false);
                errorTip.setTextColor(getResources().getColor(R.color.zzc_red_ca0808));
                errorTip.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_warning_line), null, null, null);
            }

            return false;
        }
        if (text.length() < 9 && isFocus) {
            errorTip.setText(R.string.reset_passwords_title_sub);
            errorTip.setVisibility(View.VISIBLE);
            focusLine.setEnabled(false);
            errorTip.setTextColor(getResources().getColor(R.color.zzc_red_ca0808));
            errorTip.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_warning_line), null, null, null);
            return false;
        }
        // Since the first check guarantees a letter and a digit, strength here is at least 2, so
        // one of the two branches below sets the tip.
        int strength = evaluateStrength(text);
        if (strength == 2) {
            errorTip.setText(R.string.reset_passwords_strength_middle);
            errorTip.setTextColor(getResources().getColor(R.color.zzc_orange_ff8500));
            errorTip.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_warning_line_pwd_middle), null, null, null);
        } else if (strength > 2) {
            errorTip.setText(R.string.reset_passwords_strength_height);
            errorTip.setTextColor(getResources().getColor(R.color.zzc_green_2cb989));
            errorTip.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_warning_line_pwd_height), null, null, null);
        }
        // Reaching this point re-enables the underline, clearing any red state left by an earlier
        // failed submit.
        errorTip.setVisibility(View.VISIBLE);
        focusLine.setEnabled(true);
        return true;
    }

    /**
     * Surrounding whitespace is trimmed before validating, so the password that is checked and
     * sent never starts or ends with spaces.
     */
    private void submitPassword() {
        String input = passwordInput.getText().toString().trim();
        if (validatePassword(input, true)) {
            requestReset(input);
        }
    }

    public static Intent newIntent(Context context, String account, String checkToken) {
        Intent intent = new Intent(context, ResetPasswordsActivity.class);
        intent.putExtra("param_login_account_reset", account);
        intent.putExtra("param_login_account_reset_check_token", checkToken);
        return intent;
    }
    /**
     * Each callback first checks isDestroyed, because the response can arrive after the activity
     * is gone, when touching its views or starting activities would act on a dead screen.
     */
    ResponseCallback<Response<JsonElement>> resetCallback = new ResponseCallback<Response<JsonElement>>() {

        @Override
        public void onFinish(int id) {
            if (ResetPasswordsActivity.this.isDestroyed()) {
                return;
            }
            hideLoadingView();
        }

        @Override
        public void onBefore(Request request, int id) {
            if (ResetPasswordsActivity.this.isDestroyed()) {
                return;
            }
            showLoadingView();
        }

        @Override
        public void onSuccess(Response<JsonElement> response) {
            if (ResetPasswordsActivity.this.isDestroyed()) {
                return;
            }
            // A non-zero code is routed to onError, so the server's message is toasted the same
            // way as a transport error.
            if (response.getCode() != 0) {
                onError(response.getMessage(), null);
            } else {
                // On code 0 this screen finishes and the login screen opens, so the user signs in
                // again with the new password.
                finish();
                ResetPasswordsActivity.this.startActivity(AccountLoginActivity.createIntent(ResetPasswordsActivity.this));
            }
        }

        @Override
        public void onError(String str, Throwable th) {
            if (ResetPasswordsActivity.this.isDestroyed()) {
                return;
            }
            ToastUtil.show(str);
        }
    };

    /**
     * Does nothing when checkNetwork returns false; otherwise the password goes through
     * encryptPassword before it is sent, while account and token are sent as received.
     */
    private void requestReset(String passwords) {
        if (checkNetwork()) {
            ServerApi.getInstance().changePassword(account, encryptPassword(passwords), checkToken, resetCallback);
        }
    }

    /**
     * Uses find rather than matches, so the pattern only has to occur somewhere in input; the
     * leading and trailing ".*" in callers therefore change nothing.
     */
    public static boolean matches2(String regex, String input) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }

    private void initData() {
        initPhoneCodes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Below 8 characters the screen resets to neutral: confirm disabled, clear icon and tip
        // hidden, underline normal. Clearing the field with the delete icon lands here with length
        // 0.
        if (editable.length() < 8) {
            confirmButton.setEnabled(false);
            deleteButton.setVisibility(View.GONE);
            focusLine.setEnabled(true);
            errorTip.setVisibility(View.INVISIBLE);
            return;
        }
        confirmButton.setEnabled(true);
        deleteButton.setVisibility(View.VISIBLE);
        // isFocus is false here, so an 8-character password gets a strength hint without the
        // length error; the 9-character minimum is applied only on submit.
        validatePassword(passwordInput.getText().toString().trim(), false);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        init();
    }

    @Override
    protected void onBeforSetContentView() {
        super.onBeforSetContentView();
        Intent intent = getIntent();
        // Keys match those written by newIntent; either value is null if the activity was started
        // without them.
        account = intent.getStringExtra("param_login_account_reset");
        checkToken = intent.getStringExtra("param_login_account_reset_check_token");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_reset_passwords);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        submitPassword();
        return true;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        focusLine.setSelected(hasFocus);
        // isFinishing keeps the animation from starting while the screen is closing.
        if (hasFocus && !isFinishing()) {
            // Built once and reused; it grows the underline from zero to full width over 300 ms,
            // and a new start is skipped while a run is still going.
            if (focusAnimator == null) {
                focusAnimator = ObjectAnimator.ofFloat(focusLine, "scaleX", 0.0f, 1.0f).setDuration(300L);
            }
            if (!focusAnimator.isStarted()) {
                focusAnimator.start();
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
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.iv_back:
                finish();
                return;
            case R.id.iv_delete_password:
                // Setting null empties the field, which triggers afterTextChanged and resets the
                // button and tip; the icon is also hidden here directly.
                passwordInput.setText(null);
                view.setVisibility(View.GONE);
                return;
            case R.id.iv_password:
                //点击显示/隐藏密码
                if (passwordVisible) {
                    passwordVisible = false;
                    //隐藏
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordToggle.setImageResource(R.drawable.account_login_password_hide);
                } else {
                    passwordVisible = true;
                    //显示
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordToggle.setImageResource(R.drawable.account_login_password_show);
                }
                // After the input type change the cursor is put at the end of the trimmed text, so
                // any trailing spaces lie after it.
                String text = passwordInput.getText().toString().trim();
                passwordInput.setSelection(text.length());
                return;
            case R.id.btn_confirm:
                submitPassword();
                return;
            default:
                return;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
