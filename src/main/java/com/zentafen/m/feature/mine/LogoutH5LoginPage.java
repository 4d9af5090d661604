/*
 * Builds a login screen for the LoginPage contract. The constructor stores the host activity and
 * an extra string, then inflates and wires the view at once, so getLayout is usable right after
 * construction. The agreement checkbox gates both phone and WeChat login. Once it is ticked, phone
 * login opens QuickLoginActivity and WeChat login runs through the activity-scoped
 * WechatLoginViewModel, each carrying pageKey and the extra string. The three agreement links open
 * fixed article pages through UrlRouter, and the show, hide and visibility callbacks do nothing.
 */
package com.zentafen.m.feature.mine;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zentafen.m.R;
import com.zentafen.m.feature.account.QuickLoginActivity;
import com.zentafen.m.feature.launch.AgreementDialog;
import com.zentafen.m.feature.mine.model.WechatLoginViewModel;
import com.zentafen.app.util.LocaleUtil;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.AppContextHolder;

/**
 * description: H5 网页登录页
 */
public class LogoutH5LoginPage implements LoginPage, View.OnClickListener {

    private ViewGroup layout;
    private FragmentActivity activity;
    private CheckBox agreementCheck;

    /**
     * Resolved once per instance from the "account" service entry and used as the redirect target
     * by both login paths; it is public, so a caller can replace it before a login starts.
     */
    public String pageKey = UrlRouter.getServiceUrl("account");
    private String token;
    private String extra;

    /**
     * The extra string is passed unchanged to both QuickLoginActivity.newIntent and
     * startWechatLogin.
     */
    public LogoutH5LoginPage(FragmentActivity context, String extra) {
        this.activity = context;
        this.extra = extra;
        this.initView();
    }

    @Override
    public void initView() {
        // Inflated without a parent, so the root is attached nowhere here and reaches the screen
        // only through getLayout.
        layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.fragment_logout_h5_new, null);
        layout.findViewById(R.id.phoneLoginTv).setOnClickListener(this);

        // 查看用户协议
        layout.findViewById(R.id.login_agreement_user).setOnClickListener(this);
        // 查看租车规则
        layout.findViewById(R.id.login_agreement_zentafen).setOnClickListener(this);
        // 查看隐私协议
        layout.findViewById(R.id.login_agreement_privacy).setOnClickListener(this);

        agreementCheck = layout.findViewById(R.id.login_agreement_check);
        View wechatLoginTv = layout.findViewById(R.id.wechatLoginTv);
        ImageView logoImg = layout.findViewById(R.id.iv_logo);

        wechatLoginTv.setOnClickListener(this);

        // 通过判断是否安装微信来决定是否显示微信登录功能
        IWXAPI api = WXAPIFactory.createWXAPI(AppContextHolder.getContext(), null);
        boolean wechatInstalled = api.isWXAppInstalled();
        // GONE rather than INVISIBLE, so the layout closes the gap when WeChat is not installed.
        wechatLoginTv.setVisibility(wechatInstalled ? View.VISIBLE : View.GONE);

        token = LocaleUtil.getLanguage();
        logoImg.setBackgroundResource(R.drawable.h5_logout_logo);
    }

    private void startQuickLogin() {
        Intent intent = QuickLoginActivity.newIntent(activity, pageKey, extra);
        activity.startActivity(intent);
        // Called right after startActivity so the bottom-to-top animation applies to that
        // transition.
        activity.overridePendingTransition(R.anim.activity_open_from_bottom_to_top, R.anim.activity_keep_status);
    }

    /**
     * 微信登录
     */
    void loginWithWechat() {
        // The view model is scoped to the activity, so every caller on the same activity shares
        // one instance; redirectUrl is set before startWechatLogin so it is in place when the
        // login starts.
        WechatLoginViewModel wxLoginVM = ViewModelProviders.of(activity).get(WechatLoginViewModel.class);
        wxLoginVM.redirectUrl = pageKey;
        wxLoginVM.startWechatLogin(extra);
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
                // Same gate as phone login: without a tick, the clicked view and the checkbox go
                // to AgreementDialog and no login starts.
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
