/*
 * Builds a plain login page on any Activity. The constructor inflates and wires it at once, and
 * the page is exposed through getLayout. Phone login opens QuickLoginActivity, and WeChat login
 * runs through WechatLoginViewModel, both with pageKey and an empty extra string. Clicks go
 * straight to login with no agreement checkbox. A service code view is bound through AppConfig,
 * and the lifecycle callbacks are empty.
 */
package com.zentafen.m.feature.mine;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zentafen.m.R;
import com.zentafen.m.feature.account.QuickLoginActivity;
import com.zentafen.m.feature.mine.model.WechatLoginViewModel;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.AppContextHolder;

/**
 * description: 简洁登录页
 */
public class SimpleLogoutPage implements LoginPage, View.OnClickListener {

    private ViewGroup layout;
    private TextView serviceCodeView;
    private TextView titleView;
    private Activity activity;

    /**
     * Uses the "home" service entry as the redirect target for both login paths, and being public
     * it can be replaced before a login.
     */
    public String pageKey = UrlRouter.getServiceUrl("home");

    public SimpleLogoutPage(Activity context) {
        this.activity = context;
        this.initView();
    }

    @Override
    public void initView() {
        // Inflated without a parent; the root is handed out only by getLayout.
        layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.fragment_mine_logout, null);
        layout.findViewById(R.id.phoneLoginTv).setOnClickListener(this);
        View wechatLoginTv = layout.findViewById(R.id.wechatLoginTv);
        wechatLoginTv.setOnClickListener(this);

        // 通过判断是否安装微信来决定是否显示微信登录功能
        IWXAPI api = WXAPIFactory.createWXAPI(AppContextHolder.getContext(), null);
        boolean wechatInstalled = api.isWXAppInstalled();
        // GONE hides WeChat login and its space when the app is not installed.
        wechatLoginTv.setVisibility(wechatInstalled ? View.VISIBLE : View.GONE);

        // 服务码
        serviceCodeView = layout.findViewById(R.id.serviceCodeTv);
        AppConfig.bindServiceCode(serviceCodeView);
    }

    private void startQuickLogin() {
        // Without an activity there is nothing to start from, so the click is ignored.
        if (activity == null) {
            return;
        }
        Intent intent = QuickLoginActivity.newIntent(activity, pageKey, "");
        activity.startActivity(intent);
        // The opening animation is applied through ActivityUtil right after the activity starts.
        ActivityUtil.applyOpenAnimation(activity);
    }

    /**
     * 微信登录
     */
    void loginWithWechat() {
        // ViewModelProviders.of needs a FragmentActivity; on any other Activity a WeChat click
        // silently does nothing.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        WechatLoginViewModel wxLoginVM = ViewModelProviders.of((FragmentActivity) activity).get(WechatLoginViewModel.class);
        wxLoginVM.redirectUrl = pageKey;
        // redirectUrl is set before starting, and the extra string is always empty on this page.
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
                startQuickLogin();
                break;
            case R.id.wechatLoginTv:
                loginWithWechat();
                break;
        }
    }
}
