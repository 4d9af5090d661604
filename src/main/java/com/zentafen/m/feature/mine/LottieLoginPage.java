/*
 * Builds an animated login screen for the LoginPage contract, wired once in the constructor and
 * exposed through getLayout. Setup points the Lottie view at its image assets, sizes the bottom
 * background from the screen height, and hides WeChat login when the app is missing. Phone and
 * WeChat login are gated on the agreement checkbox. When ticked, they open QuickLoginActivity or
 * start the activity-scoped WechatLoginViewModel with pageKey and an empty extra string. Agreement
 * links open fixed article pages through UrlRouter, and the lifecycle callbacks are empty.
 */
package com.zentafen.m.feature.mine;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zentafen.m.R;
import com.zentafen.m.feature.account.QuickLoginActivity;
import com.zentafen.m.feature.launch.AgreementDialog;
import com.zentafen.m.feature.mine.model.WechatLoginViewModel;
import com.zentafen.app.util.LocaleUtil;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ScreenUtil;

/**
 * description: Lottie 登录页
 */
public class LottieLoginPage implements LoginPage, View.OnClickListener {

    private ViewGroup layout;
    private FragmentActivity activity;
    private CheckBox agreementCheck;

    /**
     * The "account" service entry is read once per instance and used as the redirect target by
     * both login paths; it is public, so callers may replace it before a login.
     */
    public String pageKey = UrlRouter.getServiceUrl("account");
    private String token;

    public LottieLoginPage(FragmentActivity context) {
        this.activity = context;
        this.initView();
    }

    @Override
    public void initView() {
        // Inflated with no parent, so nothing is attached here; the root is handed out only by
        // getLayout.
        layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.fragment_logout_new, null);
        // The animation's image references are resolved against the assets folder set on the next
        // line, so the folder and the animation file must match.
        LottieAnimationView animationView = layout.findViewById(R.id.iv_bg);
        // 配置动画文件路径
        animationView.setImageAssetsFolder("lottie_logout/");

        layout.findViewById(R.id.phoneLoginTv).setOnClickListener(this);

        // 查看用户协议
        layout.findViewById(R.id.login_agreement_user).setOnClickListener(this);
        // 查看租车规则
        layout.findViewById(R.id.login_agreement_zentafen).setOnClickListener(this);
        // 查看隐私协议
        layout.findViewById(R.id.login_agreement_privacy).setOnClickListener(this);

        agreementCheck = layout.findViewById(R.id.login_agreement_check);

        // 根据屏幕大小动态调整
        int heightPixels = ScreenUtil.getDisplayMetrics().heightPixels;
        ImageView ivBottomBg = layout.findViewById(R.id.iv_bottom_bg);
        ImageView ivTextBg = layout.findViewById(R.id.ivTextBg);
        ConstraintLayout.LayoutParams bottomLp = (ConstraintLayout.LayoutParams) ivBottomBg
                .getLayoutParams();
        // One third of the screen height plus 100 pixels; a 1920 px tall screen gives 640 + 100 =
        // 740 px. The cast above requires the image to stay a direct child of a ConstraintLayout,
        // or it throws ClassCastException.
        bottomLp.height = heightPixels / 3 + 100;
        // Re-applying the params is what makes the new height take effect on the next layout pass.
        ivBottomBg.setLayoutParams(bottomLp);
        View wechatLoginTv = layout.findViewById(R.id.wechatLoginTv);
        wechatLoginTv.setOnClickListener(this);

        // 通过判断是否安装微信来决定是否显示微信登录功能
        IWXAPI api = WXAPIFactory.createWXAPI(AppContextHolder.getContext(), null);
        boolean wechatInstalled = api.isWXAppInstalled();
        // GONE removes the entry from layout entirely when WeChat is not installed.
        wechatLoginTv.setVisibility(wechatInstalled ? View.VISIBLE : View.GONE);

        token = LocaleUtil.getLanguage();
        ivTextBg.setBackgroundResource(R.drawable.login_written);
    }

    private void startQuickLogin() {
        // This page always passes an empty extra string, here and to startWechatLogin.
        Intent intent = QuickLoginActivity.newIntent(activity, pageKey, "");
        activity.startActivity(intent);
        // Must follow startActivity to apply to that transition.
        activity.overridePendingTransition(R.anim.activity_open_from_bottom_to_top, R.anim.activity_keep_status);
    }

    /**
     * 微信登录
     */
    void loginWithWechat() {
        // The view model is activity-scoped and shared; redirectUrl is assigned before
        // startWechatLogin so the login starts with it set.
        WechatLoginViewModel wxLoginVM = ViewModelProviders.of(activity).get(WechatLoginViewModel.class);
        wxLoginVM.redirectUrl = pageKey;
        wxLoginVM.startWechatLogin("");
    }

    @Override
    public void onPageShow() {

    }

    @Override
    public void onPageHide() {
    }

    @Override
    public ViewGroup getLayout() {
        return layout;
    }

    @Override
    public void onPageVisibilityChanged(boolean visible) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phoneLoginTv:
                // 需要同意协议才能继续后期操作
                if (agreementCheck.isChecked()) {
                    startQuickLogin();
                } else {
                    AgreementDialog.show(activity, v, agreementCheck);
                }
                break;
            case R.id.wechatLoginTv:
                // Without a tick, the clicked view and the checkbox go to AgreementDialog and no
                // WeChat login starts.
                if (agreementCheck.isChecked()) {
                    loginWithWechat();
                } else {
                    AgreementDialog.show(activity, v, agreementCheck);
                }
                break;
            case R.id.login_agreement_user:
                UrlRouter.openUrl(activity, "https://ccc-open.example/page/article?n=common.clause.user_agreement");
                break;
            case R.id.login_agreement_zentafen:
                UrlRouter.openUrl(activity, "https://ccc-open.example/page/article?n=common.clause.rental_rules");
                break;
            case R.id.login_agreement_privacy:
                UrlRouter.openUrl(activity, "https://ccc-open.example/page/article?n=common.clause.crc.privacy");
                break;
        }
    }
}
