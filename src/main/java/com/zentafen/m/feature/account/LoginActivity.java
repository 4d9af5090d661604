/*
 * Hosts the sign-in screen with one of two panels, chosen by the "is_other" extra: a
 * LottieLoginPage normally, a LogoutH5LoginPage otherwise, each keyed by the login URL. On
 * creation it also tries carrier one-tap sign-in, whose reply goes to LoginTokenCallback. That
 * callback and LoginVerifyCallback use the static helpers here to build further callbacks or to
 * fall back to QuickLoginActivity for code sign-in.
 */
package com.zentafen.m.feature.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.zentafen.m.R;
import com.zentafen.m.feature.mine.LogoutH5LoginPage;
import com.zentafen.m.feature.mine.LottieLoginPage;
import com.zentafen.m.feature.mine.model.WechatLoginViewModel;
import com.zentafen.m.model.Account;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.app.util.AppConfig;
import com.zentafen.m.view.dialog.LoadingDialog;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.statusbar.StatusBarUtils;

import onetap.OneTapAuthClient;

/**
 * 登录
 */
@SuppressWarnings("deprecation")
public class LoginActivity extends BaseLoginActivity {

    /**
     * onCreate creates exactly one of the two panels; the other stays null, which onDestroy
     * checks.
     */
    private LottieLoginPage phoneLoginPanel;
    /**
     * From the "is_other" extra; it picks the panel, the back icon tint and the status bar style.
     */
    private boolean isOtherSource;
    private LogoutH5LoginPage wechatLoginPanel;

    /**
     * start login new account page
     *
     * @param context
     * @param loginUrl
     * @param fromWhere
     */
    public static void start2(Context context, String loginUrl, boolean isOtherSource, boolean isIndex, String fromWhere) {
        startLoginActivity(context, loginUrl, isOtherSource, fromWhere);
    }

    /**
     * 启动登录页面
     *
     * @param context   context
     * @param loginUrl  登录页面的URL
     * @param fromWhere 页面来源
     */
    private static void startLoginActivity(Context context, String loginUrl, boolean isOtherSource, String fromWhere) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Extras are added only for non-empty values, so otherwise they are simply absent for the
        // receiving screen.
        if (!TextUtils.isEmpty(loginUrl)) {
            intent.putExtra("login_web_url", loginUrl);
        }                                            
        if (!TextUtils.isEmpty(fromWhere)) {
            intent.putExtra("login_from_where", fromWhere);
        }
        intent.putExtra("is_other", isOtherSource);
        // Starting from the resolved activity allows the open animation; a context with no
        // activity starts the screen without it.
        FragmentActivity activity = ContextUtils.getActivity(context);
        if (activity != null) {
            activity.startActivity(intent);
            ActivityUtil.applyOpenAnimation(activity);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * 一键登录失败，切换到验证码登录
     *
     * @param activity  activity
     * @param loginUrl  loginUrl
     * @param fromWhere 页面来源
     */
    static void fallbackToCodeLogin(Activity activity, String loginUrl, String fromWhere) {
        // Shows a fixed message and opens code sign-in on top; the calling activity is not
        // finished.
        ToastUtil.show("一键登录失败，已切换到验证码登录");
        activity.startActivity(QuickLoginActivity.newIntent(activity,
                loginUrl,
                fromWhere));
    }

    static ResponseCallback<Response<Account>> createLoginCallback(Activity activity, final
    LoadingDialog dialog,
                                                                   String phone, String loginUrl,
                                                                   String fromWhere) {
        // Shared factory, so the one-tap attempt and the post-agreement retry handle replies the
        // same way.
        return new LoginTokenCallback(dialog, activity, phone, loginUrl, fromWhere);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition is applied after super.finish.
        ActivityUtil.applyExitTransition(this);
    }

    @Override
    protected void setStatusBarStyle() {
        // The other-source panel gets a black status bar; the alpha argument is 0 when light mode
        // was applied and 70 when it was not.
        if (isOtherSource) {
            if (StatusBarUtils.setStatusBarLightMode(this, true)) {
                StatusBarUtils.setStatusBarColor(this, Color.BLACK, 0);
            } else {
                StatusBarUtils.setStatusBarColor(this, Color.BLACK, 70);
            }
        } else {
            super.setStatusBarStyle();
        }
    }

    @Override
    protected void onBeforSetContentView() {
        super.onBeforSetContentView();
        Intent intent = getIntent();
        // onCreate reads this flag right after super.onCreate to choose the panel, so it must
        // already be set by this hook.
        isOtherSource = intent.getBooleanExtra("is_other", false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.iv_back) {
            // Back icon taps go to onBackPressed after the base class has handled the click.
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // With the status bar transparent, the back button gets a top margin equal to its height,
        // which places it below the bar.
        StatusBarUtils.setTransparentStatusBar(this, null);

        AppCompatImageView backView = findViewById(R.id.iv_back);
        backView.setOnClickListener(this);
        ((ViewGroup.MarginLayoutParams) backView.getLayoutParams()).topMargin =
                StatusBarUtils.getStatusBarHeight(AppContextHolder.getContext());

        FrameLayout containerLayout = findViewById(R.id.common_framelayout_container);
        AppConfig.applyToView(containerLayout);

        // Only the normal panel tints the back icon with the white selector.
        if (!isOtherSource) {
            ImageViewCompat.setImageTintMode(backView, PorterDuff.Mode.SRC_IN);
            ImageViewCompat.setImageTintList(backView, ContextCompat.getColorStateList(this, R.color.selector_color_white));

            phoneLoginPanel = new LottieLoginPage(this);
            phoneLoginPanel.pageKey = loginWebUrl;
            // Index 0 puts the panel beneath the container's existing children, so they draw on
            // top of it.
            containerLayout.addView(phoneLoginPanel.getLayout(), 0);
            phoneLoginPanel.onPageVisibilityChanged(false);

        } else {
            wechatLoginPanel = new LogoutH5LoginPage(this, fromWhere);
            wechatLoginPanel.pageKey = loginWebUrl;
            containerLayout.addView(wechatLoginPanel.getLayout(), 0);
            wechatLoginPanel.onPageVisibilityChanged(false);
        }

        // The layout may lack tab_bg, hence the null check.
        View tabBg = findViewById(R.id.tab_bg);
        if (tabBg != null) {
            tabBg.setVisibility(View.GONE);
        }

        WechatLoginViewModel viewModel = ViewModelProviders.of(this).get(WechatLoginViewModel.class);
        // Adding the view model as an observer ties it to this activity's lifecycle events.
        getLifecycle().addObserver(viewModel);

        // Runs last, after a panel is in place, so the user still has a way in if one-tap is
        // unavailable.
        tryOneTapLogin();
    }

    /**
     * When the carrier can confirm this device's own number, signs in with its token at once
     * (LoginTokenCallback: agreement on 60001, code sign-in on failure). Without it, as with no
     * SIM or no mobile data, the panel stays the way in.
     */
    private void tryOneTapLogin() {
        OneTapAuthClient client = OneTapAuthClient.getInstance();
        if (!client.isAvailable(this)) {
            return;
        }
        client.requestToken(this, new OneTapAuthClient.TokenCallback() {
            @Override
            public void onToken(String token) {
                // The token can arrive after the user has left; a finishing or destroyed activity
                // ignores it.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The token is both the request credential and the callback's account value, which
                // LoginVerifyCallback resends after agreement. This attempt creates its own
                // LoadingDialog, which the retry reuses.
                ServerApi.getInstance().loginByFlashToken(token, loginWebUrl, null,
                        createLoginCallback(LoginActivity.this, new LoadingDialog(LoginActivity.this), token, loginWebUrl, fromWhere));
            }

            @Override
            public void onFailure(int code, String message) {
                // Declined or unavailable: the user signs in through the panel.
            }
        });
    }

    @Override
    protected boolean onCreateCommonAppBar() {
        // Returning false declines the common app bar; the layout supplies its own back button.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Whichever panel was created gets onPageHide when the activity is destroyed.
        if (phoneLoginPanel != null) {
            phoneLoginPanel.onPageHide();
        }
        if (wechatLoginPanel != null) {
            wechatLoginPanel.onPageHide();
        }
    }

}
