/*
 * Drives WeChat sign-in from start to finish under Robolectric, through Flow, which opens
 * activities, counts the requests its server has seen and holds that server's data tables. Each
 * test opens the home screen, follows the sign-in link, ticks the agreement box and takes the
 * panel's WechatLoginViewModel, whose authPending flag tells when a region check has been handled.
 * The tests then change the server's region table, the installed packages and WeChat's reply to
 * reach four cases: the OAuth failure, the mini-program path, a first sign-in that must bind a
 * phone by code, and a repeat sign-in that goes straight in.
 */
package com.zentafen.m.feature.mine.model;

import static com.zentafen.m.feature.account.Flow.await;
import static com.zentafen.m.feature.account.Flow.tap;
import static com.zentafen.m.feature.account.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.lifecycle.ViewModelProviders;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.account.BindPhoneActivity;
import com.zentafen.m.feature.account.Flow;
import com.zentafen.m.feature.account.LoginActivity;
import com.zentafen.m.feature.account.SendCaptchaActivity;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.HomeIntents;
import com.zentafen.m.model.Account;
import com.zentafen.m.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** WeChat sign-in from the sign-in panel: region check, OAuth or the phone-verify mini program, binding a phone. */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {
    /**
     * Made fresh in setUp and closed in tearDown, so no server data or open activity carries from
     * one test to the next.
     */
    private Flow flow;
    /**
     * Set by openLogin, which must run before tapWechat; a second openLogin replaces both this and
     * wechat.
     */
    private LoginActivity login;
    private WechatLoginViewModel wechat;

    @Before
    public void setUp() throws Exception {
        flow = new Flow();
    }

    /** The program's start (Home), then the sign-in link and its panel. */
    private void openLogin() {
        HomeActivity home = flow.open(HomeActivity.class, HomeIntents.createAccountTabIntent(RuntimeEnvironment.getApplication()));
        UrlRouter.openUrl(home, "zzczijia://native.to/login");
        login = flow.next(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.login_agreement_check)).setChecked(true);
        // The view model is scoped to this LoginActivity, so each openLogin gets the instance that
        // belongs to the new panel.
        wechat = ViewModelProviders.of(login).get(WechatLoginViewModel.class);
    }

    @After
    public void tearDown() {
        flow.close();
    }

    /** The panel's WeChat button (shown when WeChat is installed), then the region check's answer. */
    private void tapWechat() {
        // The count is taken before the tap so the wait below needs exactly one new region
        // request, and a check left over from an earlier tap cannot satisfy it.
        int checks = flow.requests("/app/ipArea");
        tap(login, R.id.wechatLoginTv);
        // Both conditions are needed: the request count shows the check was sent, and authPending
        // going false shows its reply has been handled.
        await("the region check", () -> flow.requests("/app/ipArea") == checks + 1 && !wechat.authPending);
    }

    @Test
    public void inChinaWechatAuthorisesAbroadTheMiniProgramVerifiesThePhone() {
        openLogin();
        tapWechat();
        // With the default region table the check leads to OAuth, and in this test that attempt
        // ends with the failure toast awaited here.
        await("the OAuth answer", () -> "微信授权失败".equals(ShadowToast.getTextOfLatestToast()));

        // Mapping the key "127." to a foreign region makes the local client count as abroad, so
        // the next tap takes the mini-program path instead of OAuth.
        flow.server.put("ip_regions", "{\"127.\":\"foreign\"}");
        int checks = flow.requests("/app/ipArea");
        tap(login, R.id.wechatLoginTv);
        // The mini-program launch ends with this toast here, so the test sends WeChat's reply
        // itself below.
        await("the mini program", () -> flow.requests("/app/ipArea") == checks + 1
                && "未安装微信APP".equals(ShadowToast.getTextOfLatestToast()));

        // WeChat hands back the mini program's code, to the app's entry for it.
        flow.server.add("wx_mini_codes", "{\"js_code\":\"js-7\",\"phone\":\"86-13700000007\"}");
        // extMsg carries the js_code added to wx_mini_codes just above, which the server pairs
        // with phone 86-13700000007.
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "js-7";
        MMessageActV2.Args answer = new MMessageActV2.Args();
        answer.targetPkgName = login.getPackageName();
        answer.bundle = new Bundle();
        resp.toBundle(answer.bundle);
        answer.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // MMessageActV2.send delivers the bundle to the package named in targetPkgName, where
        // WXEntryActivity receives it.
        MMessageActV2.send(login, answer);
        // The entry activity only passes the reply on and finishes at once.
        assertTrue(flow.next(WXEntryActivity.class).isFinishing());
        await("sign-in", () -> MainApplication.getInstance().getAccount().isLogined());
        assertTrue(login.isFinishing());
        JsonObject user = JsonParser.parseString(flow.server.get("users")).getAsJsonArray().get(0).getAsJsonObject();
        // The signed-in id must equal the first row in the users table, the account the server
        // made for the phone tied to the code.
        assertEquals(user.get("userid").getAsString(), MainApplication.getInstance().getAccount().getUserId());
    }

    @Test
    public void aFailedRegionCheckEndsTheWaitWithAnError() {
        openLogin();
        // A region that is not a string breaks the stand-in's region route.
        flow.server.put("ip_regions", "{\"127.\":{}}");
        tapWechat();
        // A region check that fails still ends with the same failure toast as a failed OAuth, and
        // the waiting dialog is closed.
        assertEquals("微信授权失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFirstWechatSignInBindsAPhoneByCodeAndTheNextGoesStraightIn() throws Exception {
        // WeChat on the device, as its own signature shows it to the WeChat SDK.
        PackageInfo weixin = new PackageInfo();
        // A package under WeChat's package name, signed with the signature constant the WeChat SDK
        // compares against (read by reflection), makes the SDK treat WeChat as installed.
        weixin.packageName = SHARE_MEDIA.WEIXIN.getAppPackage();
        weixin.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        // The user exists with this phone but has no WeChat link yet, so the first WeChat sign-in
        // finds no account and asks for a phone.
        flow.user("200001", "86-13912345678", "li@example.com", "Passw0rd123", "");
        openLogin();
        assertTrue(Flow.shown(login, R.id.wechatLoginTv));
        tapWechat();
        BindPhoneActivity bind = flow.awaitNext(BindPhoneActivity.class);
        assertEquals("请绑定手机号", ShadowToast.getTextOfLatestToast());
        // Not signed in until the phone is bound.
        assertFalse(MainApplication.getInstance().getAccount().isLogined());

        Flow.awaitPhoneCodes(bind);
        type(bind, R.id.et_phone, "13912345678");
        tap(bind, R.id.btn_confirm);
        SendCaptchaActivity captcha = flow.awaitNext(SendCaptchaActivity.class);
        // The code typed is the one the server sent to 86-13912345678, so the bind reaches the
        // existing user 200001.
        Flow.typeCode(captcha.findViewById(R.id.CaptchaLayout), flow.code("86-13912345678", "41"));
        await("sign-in", () -> MainApplication.getInstance().getAccount().isLogined());
        assertEquals("200001", MainApplication.getInstance().getAccount().getUserId());
        JsonObject user = JsonParser.parseString(flow.server.get("users")).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject profile = JsonParser.parseString(flow.server.get("wx_profiles")).getAsJsonArray().get(0).getAsJsonObject();
        // Binding copies the WeChat profile's openid and nickname onto the existing user row,
        // which is what lets the second half sign straight in.
        assertEquals(profile.get("openid").getAsString(), user.get("openid").getAsString());
        assertEquals(profile.get("nickname").getAsString(), user.get("nickname").getAsString());
        // A successful bind closes the whole chain of sign-in screens.
        assertTrue(login.isFinishing() && bind.isFinishing() && captcha.isFinishing());

        // Signed out, the same device's WeChat signs straight in.
        Account.logout(null);
        // Activities finished in the first half are destroyed before the panel is opened again, so
        // the second openLogin starts from a fresh screen.
        flow.destroyFinished();
        openLogin();
        tapWechat();
        await("sign-in", () -> MainApplication.getInstance().getAccount().isLogined());
        assertEquals("200001", MainApplication.getInstance().getAccount().getUserId());
        assertTrue(login.isFinishing());
        // No bind screen is asked for, because the openid stored by the first sign-in now matches.
        assertNull(Flow.nextIntent(BindPhoneActivity.class));
    }
}
