/*
 * Provides the shared behaviour of the login screens. Before the layout is set it reads the web
 * URL, the origin and an optional PhoneCode from the launch intent; after that it styles the
 * status bar. It supplies the rotating loading spinner, the security agreement dialog and
 * SecurityVerifier wiring, RSA encryption of passwords, and hiding of the keyboard on taps outside
 * the focused field. It also keeps a phone code catalogue, read from AppConfig or fetched from the
 * server, and hands it over through the overridable loadPhoneCodes. onLoginSuccess records the
 * account and finishes every login screen in the app's activity list.
 */
package com.zentafen.m.feature.account;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonElement;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.common.base.BaseAppActivity;
import com.zentafen.m.feature.launch.AgreementDialog;
import com.zentafen.m.feature.security.SecurityVerifier;
import com.zentafen.m.feature.security.ZZCSecurityInfo;
import com.zentafen.m.feature.security.ZZCSecuritySwitch;
import com.zentafen.m.model.Account;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.m.network.xapi.response.ResponseCallback2;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.EncodeUtils;
import com.app.common.util.RsaUtils;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.statusbar.StatusBarUtils;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.LOG;

public abstract class BaseLoginActivity extends BaseAppActivity implements SecurityVerifier.SecurityListener, AgreementDialog.AgreementListener {
    public static final String KEY_IS_PHONE = "is_phone";
    public static final String KEY_IS_OTHER = "is_other";
    public static final String KEY_ACCOUNT_RESET = "param_login_account_reset";
    public static final String KEY_ACCOUNT_RESET_CHECK_TOKEN = "param_login_account_reset_check_token";
    public static final String KEY_FORGET_PASSWORD_PHONE = "forget_password_phone";
    public static final String KEY_FROM_WHERE = "login_from_where";
    public static final String KEY_WEB_URL = "login_web_url";
    public static final String KEY_EMAIL = "login_email";
    public static final String KEY_PHONE = "login_phone";
    public static final String KEY_PHONE_CODE = "login_phone_code";
    public static final String KEY_WX_INFO = "login_wx_info";
    public static final String KEY_SECURITY_SESSION_ID = "security_session_id";
    public static final String KEY_SECURITY_RISK_TOKEN = "security_risk_token";
    /**
     * This field and loginAccount, loginRiskToken and securityType are filled only by
     * setLoginParams, which the verifier calls.
     */
    protected String loginSessionId;
    protected String loginAccount;
    /**
     * The selected phone code; it comes from the launch intent, the picker or a subclass's
     * catalogue lookup.
     */
    protected PhoneCode phoneCode;
    private AgreementDialog securityDialog;
    protected ImageView loadingView;
    /**
     * Created on the first showLoadingView; while it is null, hideLoadingView and onDestroy skip
     * the spinner entirely.
     */
    private ValueAnimator loadingAnimator;
    protected String fromWhere;
    private SecurityVerifier riskHelper;
    protected String loginRiskToken;
    protected String loginWebUrl;
    protected int securityType;

    /**
     * Run on a worker thread by initPhoneCodes; the result of getPhoneCodeInfo(false), which may
     * be null, goes straight to loadPhoneCodes.
     */
    private void loadPhoneCodesOffline() {
        loadPhoneCodes(AppConfig.getPhoneCodeInfo(false));
    }

    /**
     * Opens the soft keyboard only when the focused view is an EditText; onResume schedules it 50
     * ms later rather than calling it directly.
     */
    private void showKeyboardForFocus() {
        View focus = getCurrentFocus();
        if (focus instanceof EditText) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focus, 0);
        }
    }

    /**
     * Returns silently when getPhoneCodeInfo(true) has nothing. An existing "PhoneCode" fragment
     * is removed and committed in its own transaction first, so at most one picker exists. The new
     * transaction goes on the back stack so Back closes the picker, and the selection is forwarded
     * to onPhoneCodeSelected.
     */
    protected void showPhoneCodePicker() {
        PhoneCodeInfo countCodeInfo = AppConfig.getPhoneCodeInfo(true);
        if (countCodeInfo == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment existingFragment = fragmentManager.findFragmentByTag("PhoneCode");
        if (existingFragment != null) {
            transaction.remove(existingFragment).commit();
            transaction = fragmentManager.beginTransaction();
        }
        transaction.addToBackStack(null);
        PhoneCodePickerFragment phoneCodePickerFragment = PhoneCodePickerFragment.newInstance(countCodeInfo, true);
        phoneCodePickerFragment.setListener(new ResultCallback<PhoneCode>() {
            @Override
            public void onResult(int checkedPosition, PhoneCode phoneCode) {
                BaseLoginActivity.this.onPhoneCodeSelected(checkedPosition, phoneCode);
            }

            @Override
            public void onCancel() {
            }
        });
        phoneCodePickerFragment.show(transaction, "PhoneCode");
    }

    /**
     * The verifier is created once and reused. It reports back through this activity: the spinner
     * on onSecurityVerifying and onSecurityDone, tokens via setLoginParams, and failures via
     * onError.
     */
    protected void showRiskCheck(String account) {
        if (this.riskHelper == null) {
            this.riskHelper = new SecurityVerifier(this);
            this.riskHelper.setListener(this);
        }
        this.riskHelper.verify(account);
    }

    /**
     * end() rather than cancel() leaves the rotation at its final value before the view is hidden.
     */
    protected void hideLoadingView() {
        if (this.loadingAnimator != null) {
            this.loadingAnimator.end();
            this.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * With cached info, loadPhoneCodes runs on the caller's thread; otherwise it runs on a new
     * thread, so overrides of loadPhoneCodes must post any view work to the main thread.
     */
    protected void initPhoneCodes() {
        PhoneCodeInfo info = AppConfig.getPhoneCodeInfo(true);
        if (info == null) {
            new Thread(() -> loadPhoneCodesOffline()).start();
        } else {
            loadPhoneCodes(info);
        }
    }

    /**
     * Measures the EditText's parent, so a tap anywhere inside the field's container, such as its
     * delete button, counts as inside. Example: a parent at window position (0, 200) sized 1080 by
     * 150 makes a tap at y = 250 inside (returns false) and one at y = 400 outside. The
     * comparisons are strict, so a tap exactly on the edge counts as outside.
     */
    protected boolean isOutsideEditText(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            View parent = (View) v.getParent();
            if (parent != null) {
                v = parent;
            }
            int[] loc = {0, 0};
            v.getLocationInWindow(loc);
            int left = loc[0];
            int top = loc[1];
            int bottom = v.getHeight() + top;
            int right = v.getWidth() + left;
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            }
            return true;
        }
        // A null or non-EditText focus gives false, so dispatchTouchEvent never hides the keyboard
        // for it and never reaches a null view's window token.
        return false;
    }

    /**
     * Records the login first and then opens the account's referer. The referer is skipped when it
     * is empty, equal to loginWebUrl, or the literal text "null" in any case.
     */
    public void onLoginSuccess(Account account) {
        Account.login(this, account, this.fromWhere);
        String url = account.getReferer();
        if (!TextUtils.isEmpty(url) && !TextUtils.equals(this.loginWebUrl, url) && !"null".equalsIgnoreCase(url)) {
            UrlRouter.openUrl(this, url);
        }
        // Close every login screen still on the stack
        List<Activity> actyList = MainApplication.getInstance().getActivities();
        if (actyList != null && !actyList.isEmpty()) {
            // Walks backwards and finishes every BaseLoginActivity, including this one.
            for (int i = actyList.size() - 1; i >= 0; i--) {
                Activity acty = actyList.get(i);
                if (acty instanceof BaseLoginActivity) {
                    acty.finish();
                }
            }
        }
    }

    /**
     * Empty by default; AccountLoginActivity overrides it to retry the login after agreement.
     */
    @Override
    public void onAgree() {
    }

    protected void onPhoneCodeSelected(int position, PhoneCode code) {
        this.phoneCode = code;
    }

    /**
     * Encrypts with RSA/ECB/PKCS1Padding using the public key from the asset
     * "login_rsa_public_key.pem", then encodes the bytes to a string. If anything throws, or the
     * result is empty, the input string is returned unchanged.
     */
    protected String encryptPassword(String password) {
        try {
            PublicKey publicKey = RsaUtils.getPublicKeyFromString(RsaUtils.readPemFromAssets("login_rsa_public_key.pem"));
            byte[] rsaBytes = RsaUtils.encrypt(password.getBytes(), publicKey, "RSA/ECB/PKCS1Padding");
            if (rsaBytes != null && rsaBytes.length > 0) {
                password = EncodeUtils.encodeToString(rsaBytes);
            }
        } catch (Exception e) {
            LOG.e("JAQ", "Encrypt password failed!", e);
        }
        return password;
    }

    @Override
    public void onSecuritySwitch(ZZCSecuritySwitch securitySwitch, String scene) {
    }

    protected void onLoginParamsSet(String riskToken, String sessionId, String account) {
    }

    /**
     * postLogin and postLoginWithoutExtras delegate to ServerApi.sendLoginCaptcha, and
     * postLoginWithoutExtras passes null for parameters.
     */
    protected void postLogin(String riskToken, String sessionId, String account, String captchaType, ArrayMap<String, String> parameters, ResponseCallback<Response<JsonElement>> callback) {
        ServerApi.getInstance().sendLoginCaptcha(riskToken, sessionId, account, captchaType, parameters, callback);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 0 is MotionEvent.ACTION_DOWN, so only the start of a gesture is checked; the hide flag 2
        // is InputMethodManager.HIDE_NOT_ALWAYS. The event is always passed on to super, so the
        // tap itself still works.
        if (ev.getAction() == 0) {
            View view = getCurrentFocus();
            if (isOutsideEditText(view, ev)) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 2);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    protected void postLoginWithoutExtras(String riskToken, String sessionId, String account, String captchaType, ResponseCallback<Response<JsonElement>> callback) {
        postLogin(riskToken, sessionId, account, captchaType, null, callback);
    }

    @Override
    public void onDecline() {
    }

    /**
     * Delegates unchanged to ServerApi.sendLoginCheckCaptcha.
     */
    protected void postRequest(String riskToken, String sessionId, String account, String captchaType, ResponseCallback<Response<JsonElement>> callback) {
        ServerApi.getInstance().sendLoginCheckCaptcha(riskToken, sessionId, account, captchaType, callback);
    }

    @Override
    public void onSecurityInfo(ZZCSecurityInfo info, String scene) {
    }

    protected void setStatusBarStyle() {
        // -1 as an ARGB int is opaque white, used when light status bar mode could be set;
        // otherwise the white resource colour is passed with 70 as the third argument.
        if (StatusBarUtils.setStatusBarLightMode(this, true)) {
            StatusBarUtils.setStatusBarColor(this, -1, 0);
        } else {
            StatusBarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.white), 70);
        }
    }

    /**
     * Returns false, without calling show again, when the dialog is already showing. Its listener
     * is this activity, so the buttons land on onAgree and onDecline.
     */
    public boolean showSecurityDialog() {
        if (this.securityDialog == null) {
            this.securityDialog = new AgreementDialog(this, false);
            this.securityDialog.setListener(this);
        } else if (this.securityDialog.isShowing()) {
            return false;
        }
        this.securityDialog.show();
        return true;
    }

    /**
     * Sends the previous unikey to the server. When the reply is null, has no unikey or has no
     * codes, or when the request fails, the old info is saved again with the false flag. A good
     * reply is saved with true.
     */
    protected void loadPhoneCodes(PhoneCodeInfo old) {
        String unikey = old != null ? old.getUnikey() : null;
        ServerApi.getInstance().getValidatorRules(unikey, new ResponseCallback2<PhoneCodeInfo>() {
            @Override
            public void onSuccess(PhoneCodeInfo phoneCodeInfo) {
                if (phoneCodeInfo == null) {
                    AppConfig.savePhoneCodeInfo(old, false);
                    return;
                }
                String unikey2 = phoneCodeInfo.getUnikey();
                HashMap<String, PhoneCode> phoneCodes = phoneCodeInfo.getPhoneCodes();
                if (TextUtils.isEmpty(unikey2) || phoneCodes == null || phoneCodes.isEmpty()) {
                    AppConfig.savePhoneCodeInfo(old, false);
                    return;
                }
                HashMap<String, PhoneCode> mostCodes = phoneCodeInfo.getCommonPhoneCodes();
                // Clones are used so the entries in the main map keep their own section; the
                // common map is keyed by each code's getCode, and it is set only when at least one
                // entry is flagged.
                if (mostCodes == null || mostCodes.isEmpty()) {
                    // Build the common section from codes flagged as frequently used
                    HashMap<String, PhoneCode> common = new HashMap<>();
                    for (Map.Entry<String, PhoneCode> entry : phoneCodes.entrySet()) {
                        PhoneCode phoneCode = entry.getValue();
                        if (phoneCode.isFrequentlyUsed()) {
                            PhoneCode commonCode = phoneCode.clone();
                            commonCode.setSection("常用");
                            common.put(commonCode.getCode(), commonCode);
                        }
                    }
                    if (!common.isEmpty()) {
                        phoneCodeInfo.setCommonPhoneCodes(common);
                    }
                }
                AppConfig.savePhoneCodeInfo(phoneCodeInfo, true);
                // This is a virtual call, so subclasses apply their defaults from the fresh data.
                // The second call has a non-null old, so it fetches once more and then stops.
                if (old == null) {
                    // Nothing was shown yet (first start): the page takes its default code from these.
                    loadPhoneCodes(phoneCodeInfo);
                }
            }

            @Override
            public void onError(String message, Throwable throwable) {
                AppConfig.savePhoneCodeInfo(old, false);
            }
        });
    }

    @Override
    public void setLoginParams(String riskToken, String sessionId, String account, int type) {
        this.loginRiskToken = riskToken;
        this.loginSessionId = sessionId;
        this.loginAccount = account;
        this.securityType = type;
        onLoginParamsSet(riskToken, sessionId, account);
    }

    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        setStatusBarStyle();
    }

    @Override
    protected void onBeforSetContentView() {
        super.onBeforSetContentView();
        Intent intent = getIntent();
        // These literals are the same strings as KEY_WEB_URL and KEY_FROM_WHERE; phoneCode is
        // overwritten only when KEY_PHONE_CODE is present.
        this.loginWebUrl = intent.getStringExtra("login_web_url");
        this.fromWhere = intent.getStringExtra("login_from_where");
        if (intent.hasExtra(KEY_PHONE_CODE)) {
            this.phoneCode = (PhoneCode) intent.getSerializableExtra(KEY_PHONE_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        if (this.loadingAnimator != null) {
            // cancel() stops the endless rotation so it does not keep running after the screen is
            // destroyed.
            this.loadingAnimator.cancel();
            this.loadingView.setVisibility(View.GONE);
        }
        super.onDestroy();
    }

    @Override
    public void onError(String message) {
        // Falls back to a fixed security-failure string when the verifier gives no message.
        if (TextUtils.isEmpty(message)) {
            ToastUtil.show(R.string.ali_security_failed);
        } else {
            ToastUtil.show(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Handler().postDelayed(() -> showKeyboardForFocus(), 50L);
    }

    @Override
    protected void onToolbarCreated(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // Hides the toolbar's back view and zeroes the content insets, so the layout supplies its
        // own back control.
        appBarHelper.getToolbar().getBackView().setVisibility(View.GONE);
        toolbar.setContentInsetsRelative(0, 0);
    }

    @Override
    public void onSecurityVerifying() {
        showLoadingView();
    }

    protected void showLoadingView() {
        // Needs loadingView to be assigned before the first call, as AccountLoginActivity does in
        // init; otherwise nothing is shown. The animation is a 500 ms full turn with repeat count
        // -1 (INFINITE), repeat mode 1 (RESTART) and a linear interpolator, so the spin is steady.
        if (this.loadingAnimator == null && this.loadingView != null) {
            this.loadingAnimator = ObjectAnimator.ofFloat(this.loadingView, "rotation", 0.0f, 360.0f).setDuration(500L);
            this.loadingAnimator.setRepeatCount(-1);
            this.loadingAnimator.setRepeatMode(1);
            this.loadingAnimator.setInterpolator(new LinearInterpolator());
        }
        if (this.loadingAnimator != null) {
            this.loadingView.setVisibility(View.VISIBLE);
            this.loadingAnimator.start();
        }
    }

    @Override
    public void onSecurityDone() {
        hideLoadingView();
    }
}
