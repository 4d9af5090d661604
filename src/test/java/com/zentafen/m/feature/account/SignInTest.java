/*
 * Drives the sign-in pages end to end against the local server. It covers one-tap SIM sign-in
 * behind the agreement dialog, code sign-in with a new phone, password sign-in with its field
 * errors, password reset, the new-password rules, the image captcha required by the risk policy,
 * and the limits on resending a code. Each test gets a fresh Flow and an EventBus subscriber that
 * records String events. tearDown resets the RiskCheckClient and OneTapAuthClient singletons so
 * that settings made in one test do not carry into the next. openCodeSignIn and openPasswordSignIn
 * walk the route a user takes from home to each page.
 */
package com.zentafen.m.feature.account;

import static com.zentafen.m.feature.account.Flow.await;
import static com.zentafen.m.feature.account.Flow.shown;
import static com.zentafen.m.feature.account.Flow.tap;
import static com.zentafen.m.feature.account.Flow.text;
import static com.zentafen.m.feature.account.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calneno.common.util.SpUtil;
import com.google.gson.JsonParser;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.HomeIntents;
import com.zentafen.m.feature.launch.AgreementDialog;
import com.zentafen.m.feature.security.SecurityVerifier;
import com.zentafen.m.model.Account;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import onetap.OneTapAuthClient;
import riskcheck.RiskCheckClient;

/** Signing in by code, by password, resetting a password, the image captcha, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Flow flow;
    private final Events events = new Events();

    /**
     * Collects every String posted on the default EventBus; it is unregistered in tearDown so the
     * bus holds no reference across tests.
     */
    public static class Events {
        final List<String> tags = new ArrayList<>();

        @Subscribe
        public void on(String tag) {
            tags.add(tag);
        }
    }

    @Before
    public void setUp() throws Exception {
        flow = new Flow();
        // Registered before any activity opens, so no event from sign-in is missed.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        RiskCheckClient.getInstance().setPolicy(SecurityVerifier.SCENE_LOGIN, null);
        RiskCheckClient.getInstance().setRejectMessage(null);
        OneTapAuthClient.getInstance().setSimNumber(null);
        flow.close();
    }

    /** The program's start (Home), then the sign-in link, its panel, and the code sign-in page with its dialing codes. */
    private QuickLoginActivity openCodeSignIn() {
        HomeActivity home = flow.open(HomeActivity.class, HomeIntents.createAccountTabIntent(RuntimeEnvironment.getApplication()));
        UrlRouter.openUrl(home, "zzczijia://native.to/login?sourceUrl=https%3A%2F%2Fm.carhire.example%2Forders");
        LoginActivity login = flow.next(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.login_agreement_check)).setChecked(true);
        tap(login, R.id.phoneLoginTv);
        QuickLoginActivity quick = flow.next(QuickLoginActivity.class);
        // The phone field needs its dialing code before a number can be sent.
        Flow.awaitPhoneCodes(quick);
        return quick;
    }

    @Test
    public void oneTapSignsTheSimNumberInOnceTheAgreementIsAcceptedAndADeclineStaysSignedOut() {
        // Gives the one-tap client a SIM number to offer for sign-in.
        OneTapAuthClient.getInstance().setSimNumber("86-13600000006");
        HomeActivity home = flow.open(HomeActivity.class, HomeIntents.createAccountTabIntent(RuntimeEnvironment.getApplication()));
        // The first pass declines the agreement and the second accepts it; each pass reopens
        // LoginActivity through the link.
        for (int id : new int[]{R.id.noTv, R.id.yesTv}) {
            UrlRouter.openUrl(home, "zzczijia://native.to/login");
            LoginActivity login = flow.next(LoginActivity.class);
            // The check runs while the looper is idled, since the dialog may only appear after a
            // server reply.
            await("the agreement", () -> ShadowDialog.getLatestDialog() instanceof AgreementDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
            if (id == R.id.noTv) {
                // The settle gives a late sign-in time to arrive, so the asserts below would catch
                // it.
                Flow.settle();
                assertFalse(MainApplication.getInstance().getAccount().isLogined());
                assertFalse(login.isFinishing());
                // A declined page stays open, so the test finishes it and tears it down before the
                // next pass.
                login.finish();
                flow.destroyFinished();
            } else {
                // Accepting signs in and closes the page.
                await("sign-in", login::isFinishing);
            }
        }
        // No user was registered, so the first user on the server is the one created for the SIM
        // number.
        assertEquals("86-13600000006", JsonParser.parseString(flow.server.get("users")).getAsJsonArray().get(0)
                .getAsJsonObject().get("phone").getAsString());
        assertTrue(MainApplication.getInstance().getAccount().isLogined());
        // One try declined; one agreed, then sent again with the check token.
        assertEquals(3, flow.requests("/user/login/flashToken"));
        // One-tap sign-in never led to the code sign-in page.
        assertTrue(Flow.nextIntent(QuickLoginActivity.class) == null);
    }

    private AccountLoginActivity openPasswordSignIn() {
        // The password page is reached from the code page's link.
        tap(openCodeSignIn(), R.id.tv_login_by_password);
        return flow.next(AccountLoginActivity.class);
    }

    @Test
    public void aNewPhoneSignsInByCodeAndAWrongCodeIsRefusedOnThePage() {
        QuickLoginActivity quick = openCodeSignIn();
        // The cast relies on the sign-in panel being the second activity opened, after home.
        LoginActivity login = (LoginActivity) MainApplication.getInstance().getActivities().get(1);
        // Spaces in the input are allowed: the tip shows the number grouped as typed, while the
        // code is recorded for 86-13800138000 without spaces.
        type(quick, R.id.et_phone, "138 0013 8000");
        tap(quick, R.id.btn_confirm);
        SendCaptchaActivity captcha = flow.awaitNext(SendCaptchaActivity.class);
        assertEquals("验证码已发送至 +86 138 0013 8000", text(captcha, R.id.tv_tip));
        assertEquals("60s后重新获取", text(captcha, R.id.tv_send));
        ViewGroup boxes = captcha.findViewById(R.id.CaptchaLayout);
        String code = flow.code("86-13800138000", "40");

        // Same rule as before: a code that cannot match the real one.
        Flow.typeCode(boxes, code.equals("000000") ? "111111" : "000000");
        await("the refusal", () -> shown(captcha, R.id.tv_error));
        assertEquals("验证码错误，请重新输入", text(captcha, R.id.tv_error));
        assertFalse(MainApplication.getInstance().getAccount().isLogined());

        Flow.typeCode(boxes, code);
        await("sign-in", () -> MainApplication.getInstance().getAccount().isLogined());
        // Runs the work posted after sign-in before the checks below.
        Flow.idle();
        Account account = MainApplication.getInstance().getAccount();
        // The token of the server's first session must appear as the account's SSO token, in the
        // saved account and in the cdb_sso_token cookie for the server's URL.
        String token = JsonParser.parseString(flow.server.get("sessions")).getAsJsonArray().get(0)
                .getAsJsonObject().get("token").getAsString();
        assertEquals(token, account.getSsoToken());
        assertEquals(account.getUserId(), Account.getFromSP().getUserId());
        assertTrue(CookieManager.getInstance().getCookie(flow.server.getBaseUrl()).contains("cdb_sso_token=" + token));
        // Account.ACTION_LOGIN was posted on EventBus and caught by events.
        assertTrue(events.tags.contains(Account.ACTION_LOGIN));
        // The phone is remembered under login_phone, with its dialing code.
        assertEquals("86-13800138000", SpUtil.getString("login_phone", null));
        // All three sign-in pages finish together.
        assertTrue(login.isFinishing() && quick.isFinishing() && captcha.isFinishing());
    }

    @Test
    public void aUserSignsInByPasswordAfterAWrongPasswordAnUnknownAccountAndABadAddressAreShownOnTheirFields() {
        flow.user("200001", "86-13912345678", "li@example.com", "Passw0rd123", "小李");
        AccountLoginActivity page = openPasswordSignIn();
        type(page, R.id.et_p_m, "li@example.com");
        // One character short of the registered password.
        type(page, R.id.et_password, "Passw0rd12");
        tap(page, R.id.btn_confirm);
        await("the refusal", () -> shown(page, R.id.tv_password_error_tip));
        assertEquals("账号或密码错误", text(page, R.id.tv_password_error_tip));

        // The address is unknown; the wrong password is left in place.
        type(page, R.id.et_p_m, "wang@example.com");
        tap(page, R.id.btn_confirm);
        await("the refusal", () -> shown(page, R.id.tv_email_error_tip));
        assertEquals("该账号不存在", text(page, R.id.tv_email_error_tip));

        // The count is taken first, so the next step can show that no request was made.
        int requests = flow.requests("/user/login/account");
        // An address without a top-level domain is refused on the page; the settle then shows that
        // no request follows.
        type(page, R.id.et_p_m, "wang@example");
        tap(page, R.id.btn_confirm);
        assertEquals("邮箱格式不正确", text(page, R.id.tv_email_error_tip));
        Flow.settle();
        assertEquals(requests, flow.requests("/user/login/account"));
        assertFalse(MainApplication.getInstance().getAccount().isLogined());

        // A bare phone number finds the account registered as 86-13912345678.
        type(page, R.id.et_p_m, "13912345678");
        type(page, R.id.et_password, "Passw0rd123");
        tap(page, R.id.btn_confirm);
        await("sign-in", page::isFinishing);
        assertEquals("200001", MainApplication.getInstance().getAccount().getUserId());
    }

    @Test
    public void aForgottenPasswordIsResetByCodeAndTheNewOneSignsIn() {
        flow.user("200001", "86-13912345678", "li@example.com", "Passw0rd123", "小李");
        AccountLoginActivity page = openPasswordSignIn();
        type(page, R.id.et_p_m, "13912345678");
        tap(page, R.id.tv_forget_password);
        ForgetPasswordActivity forget = flow.next(ForgetPasswordActivity.class);
        Flow.awaitPhoneCodes(forget);
        type(forget, R.id.et_phone, "13912345678");
        tap(forget, R.id.btn_confirm);

        SendCaptchaActivity captcha = flow.awaitNext(SendCaptchaActivity.class);
        // The reset code is the one recorded for this phone with type '30'.
        Flow.typeCode(captcha.findViewById(R.id.CaptchaLayout), flow.code("86-13912345678", "30"));
        ResetPasswordsActivity reset = flow.awaitNext(ResetPasswordsActivity.class);
        type(reset, R.id.et_password, "NewPassw0rd");
        tap(reset, R.id.btn_confirm);
        // Saving the new password opens a fresh password page and finishes the reset page.
        AccountLoginActivity again = flow.awaitNext(AccountLoginActivity.class);
        assertTrue(reset.isFinishing());

        type(again, R.id.et_p_m, "li@example.com");
        type(again, R.id.et_password, "NewPassw0rd");
        tap(again, R.id.btn_confirm);
        await("sign-in", () -> MainApplication.getInstance().getAccount().isLogined());
        assertEquals("200001", MainApplication.getInstance().getAccount().getUserId());
    }

    @Test
    public void theNewPasswordMustBeNineLettersAndDigitsAndItsStrengthIsShown() {
        // Opened directly, without the code steps, to test only the password rules.
        ResetPasswordsActivity reset = flow.open(ResetPasswordsActivity.class,
                ResetPasswordsActivity.newIntent(RuntimeEnvironment.getApplication(), "86-13912345678", "t1"));
        // Nine lowercase letters and digits rate medium; with one uppercase letter the same
        // password rates high.
        type(reset, R.id.et_password, "abcd12345");
        assertEquals("密码强度：中", text(reset, R.id.tv_password_error_tip));
        type(reset, R.id.et_password, "Abcd12345");
        assertEquals("密码强度：高", text(reset, R.id.tv_password_error_tip));
        // Each value breaks one rule: letters only, digits only, or eight characters, one short of
        // nine.
        for (String weak : new String[]{"abcdefghij", "1234567890", "Abcd1234"}) {
            type(reset, R.id.et_password, weak);
            tap(reset, R.id.btn_confirm);
            // weak is the assertion message, so a failure names the value.
            assertEquals(weak, "密码需为9位以上的数字和字母组合", text(reset, R.id.tv_password_error_tip));
        }
        Flow.settle();
        // None of the refused passwords reached the server.
        assertEquals(0, flow.requests("/user/password/change"));
        assertFalse(reset.isFinishing());
    }

    /** The text of the index-th image the stand-in drew. */
    private String imageText(int index) {
        // graphic_captchas lists every image drawn, in order: 0 is the first and 1 the refreshed
        // one.
        return JsonParser.parseString(flow.server.get("graphic_captchas")).getAsJsonArray().get(index)
                .getAsJsonObject().get("text").getAsString();
    }

    @Test
    public void whenTheSwitchAsksForItTheImageCaptchaComesBeforeTheCode() {
        // A policy for the login scene that makes sign-in ask for the image captcha.
        RiskCheckClient.getInstance().setPolicy(SecurityVerifier.SCENE_LOGIN, new RiskCheckClient.Policy(true, true));
        QuickLoginActivity quick = openCodeSignIn();
        type(quick, R.id.et_phone, "13800138000");
        tap(quick, R.id.btn_confirm);
        // Waits for the dialog to show and for exactly one image request.
        await("the image", () -> ShadowDialog.getLatestDialog() instanceof GraphicCaptchaDialog
                && flow.requests("/user/captcha/graphic") == 1);
        GraphicCaptchaDialog dialog = (GraphicCaptchaDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_captcha_graphic)).setText(imageText(0).equals("0000") ? "1111" : "0000");
        // The text typed above differs from image 0's text, so it is refused.
        dialog.findViewById(R.id.positiveButton).performClick();
        await("the refusal", () -> dialog.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE);
        assertEquals("图形验证码错误", ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString());
        // A refused image sends no code.
        assertEquals(0, flow.requests("/user/captcha/send"));

        // A new image, then its text: the code goes out under the captcha's session.
        dialog.findViewById(R.id.iv_captcha_graphic).performClick();
        // Tapping the image fetches a new one, so the image request count rises to 2.
        await("a new image", () -> flow.requests("/user/captcha/graphic") == 2);
        ((TextView) dialog.findViewById(R.id.et_captcha_graphic)).setText(imageText(1));
        dialog.findViewById(R.id.positiveButton).performClick();
        SendCaptchaActivity captcha = flow.awaitNext(SendCaptchaActivity.class);
        // The dialog closes once the code page opens.
        assertFalse(dialog.isShowing());
        assertTrue(captcha.getIntent().getStringExtra("security_session_id").startsWith("cs_"));
        Flow.typeCode(captcha.findViewById(R.id.CaptchaLayout), flow.code("86-13800138000", "40"));
        await("sign-in", () -> MainApplication.getInstance().getAccount().isLogined());
    }

    @Test
    public void aBadPhoneOrAFailedRiskCheckSendsNoCodeAndWithinTheCountdownTheSamePhoneReopensItsPage() {
        QuickLoginActivity quick = openCodeSignIn();
        // Ten digits, one short of the eleven used elsewhere, fail the format check on the page
        // without any request.
        type(quick, R.id.et_phone, "1380013800");
        tap(quick, R.id.btn_confirm);
        assertTrue(shown(quick, R.id.tv_phone_error_tip));
        assertEquals("手机号格式不正确", text(quick, R.id.tv_phone_error_tip));

        RiskCheckClient.getInstance().setRejectMessage("设备环境异常");
        type(quick, R.id.et_phone, "13800138000");
        // Editing the phone hides the earlier format error.
        assertFalse(shown(quick, R.id.tv_phone_error_tip));
        tap(quick, R.id.btn_confirm);
        // The risk check's refusal message is shown as a toast.
        await("the refusal", () -> "设备环境异常".equals(ShadowToast.getTextOfLatestToast()));
        Flow.settle();
        // No code was sent after the refusal.
        assertEquals(0, flow.requests("/user/captcha/send"));

        RiskCheckClient.getInstance().setRejectMessage(null);
        tap(quick, R.id.btn_confirm);
        // Back closes the code page while its countdown is still running.
        flow.awaitNext(SendCaptchaActivity.class).onBackPressed();
        flow.destroyFinished();
        // The same phone within the countdown reopens the page with the time left, still above 50
        // seconds, and sends no new request.
        tap(quick, R.id.btn_confirm);
        Intent again = Flow.nextIntent(SendCaptchaActivity.class);
        assertTrue(again.getLongExtra(SendCaptchaActivity.KEY_COUNTDOWN, 0) > 50);
        // A different phone is not bound by that countdown, so a second code is sent; the settle
        // then shows that no third request follows.
        type(quick, R.id.et_phone, "13800138001");
        tap(quick, R.id.btn_confirm);
        await("a second code", () -> flow.requests("/user/captcha/send") == 2);
        Flow.settle();
        assertEquals(2, flow.requests("/user/captcha/send"));
    }
}
