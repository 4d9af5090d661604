/*
 * Tests the app's sign-in gate and its account cancellation query against the local server. Each
 * test starts a fresh Flow with one registered user and opens the home screen on its account tab.
 * The first test follows a link that needs sign-in through the sign-in pages and on to the browser
 * page. The second checks how LoginRedirector rewrites sign-in links and how it replays a click
 * held for sign-in. The third checks that the query opens the accounts page only with the code the
 * server sent.
 */
package com.zentafen.m.feature.account;

import static com.zentafen.m.feature.account.Flow.await;
import static com.zentafen.m.feature.account.Flow.tap;
import static com.zentafen.m.feature.account.Flow.text;
import static com.zentafen.m.feature.account.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.browser.BrowserActivity;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.HomeIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sign-in gate on links, and the account cancellation query. */
@RunWith(RobolectricTestRunner.class)
public class GateAndQueryTest {
    /**
     * A new Flow is built before each test; tearDown closes it and stops its server.
     */
    private Flow flow;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        flow = new Flow();
        // Phones are stored as the dialing code, a dash and the number, the form that code() looks
        // up.
        flow.user("200001", "86-13912345678", "li@example.com", "Passw0rd123", "小李");
        home = flow.open(HomeActivity.class, HomeIntents.createAccountTabIntent(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void aLinkForSignedInUsersOpensSignInFirstAndThenItself() {
        String orders = "https://m.carhire.example/order/list?ZZCAppArg=au_user";
        UrlRouter.openUrl(home, orders);
        LoginActivity login = flow.next(LoginActivity.class);
        // The browser is not started yet; the link waits for sign-in.
        assertNull(Flow.nextIntent(BrowserActivity.class));

        ((CheckBox) login.findViewById(R.id.login_agreement_check)).setChecked(true);
        // From the panel to the code page and then the password page, the route a user takes.
        tap(login, R.id.phoneLoginTv);
        tap(flow.next(QuickLoginActivity.class), R.id.tv_login_by_password);
        AccountLoginActivity page = flow.next(AccountLoginActivity.class);
        type(page, R.id.et_p_m, "li@example.com");
        type(page, R.id.et_password, "Passw0rd123");
        tap(page, R.id.btn_confirm);
        // The first sign-in page finishing shows that sign-in succeeded; the finished pages are
        // then torn down.
        await("sign-in", () -> login.isFinishing());
        flow.destroyFinished();

        // The held link is started only after sign-in, with the same URL in param_url.
        Intent browser = Flow.nextIntent(BrowserActivity.class);
        assertNotNull(browser);
        assertEquals(orders, browser.getStringExtra("param_url"));

        // Signed in, the link opens at once.
        UrlRouter.openUrl(home, orders);
        // The idle gives any sign-in redirect the chance to start before the check.
        Flow.idle();
        assertNull(Flow.nextIntent(LoginActivity.class));
    }

    @Test
    public void theSignInPageLinkSignsInForItsReferrerAsAUserAndViewsWaitForSignIn() {
        // The redirector comes from the LoginManager singleton, so a held click is kept there and
        // not in the test.
        LoginRedirector gate = LoginManager.getInstance().redirector;
        // The ref value is URL-decoded and rewritten, and the result travels in login_web_url. An
        // existing ZZCAppArg=nav_white becomes au_user,nav_white; a ref without ZZCAppArg gets
        // ZZCAppArg=au_user added.
        assertTrue(gate.interceptLoginUrl(home, "https://m.carhire.example/account/login.php?ref="
                + "https%3A%2F%2Fm.carhire.example%2Fcoupon%3FZZCAppArg%3Dnav_white%26a%3D1"));
        assertEquals("https://m.carhire.example/coupon?ZZCAppArg=au_user,nav_white&a=1",
                Flow.nextIntent(LoginActivity.class).getStringExtra("login_web_url"));
        assertTrue(gate.interceptLoginUrl(home, "https://m.carhire.example/account/login.php?ref="
                + "https%3A%2F%2Fm.carhire.example%2Fcoupon"));
        assertEquals("https://m.carhire.example/coupon?ZZCAppArg=au_user",
                Flow.nextIntent(LoginActivity.class).getStringExtra("login_web_url"));
        // A link that is not the sign-in page is not intercepted.
        assertFalse(gate.interceptLoginUrl(home, "https://m.carhire.example/coupon"));

        // A view that needs an account: its click is replayed once signed in.
        int[] clicks = {0};
        View button = new View(home);
        button.setOnClickListener(v -> clicks[0]++);
        // While signed out this returns true, starts LoginActivity and holds the view's click.
        assertTrue(gate.requireLoginFromView(button));
        assertNotNull(Flow.nextIntent(LoginActivity.class));
        flow.signIn("li@example.com", "Passw0rd123");
        // The held click is replayed once, so clicks becomes 1.
        gate.resumePendingClick(home);
        assertEquals(1, clicks[0]);
        // Once signed in, the view passes and the sign-in link is no longer intercepted, so both
        // calls return false.
        assertFalse(gate.requireLoginFromView(button));
        assertFalse(gate.interceptLoginUrl(home, "https://m.carhire.example/account/login.php"));
    }

    @Test
    public void theCancellationQueryOpensTheAccountsPageWithTheRightCodeOnly() {
        UrlRouter.openUrl(home, "zzczijia://native.to/logoutQuery");
        LogoutQueryActivity query = flow.next(LogoutQueryActivity.class);
        await("dialing codes", () -> query.phoneCode != null);
        type(query, R.id.et_phone, "13912345678");
        tap(query, R.id.push_code);
        // Waits for exactly one loginCheck request and for the send button to be disabled by its
        // countdown.
        await("the code", () -> flow.requests("/user/captcha/loginCheck") == 1 && !query.findViewById(R.id.push_code).isEnabled());
        assertEquals("60s后重新获取", text(query, R.id.push_code));

        String code = flow.code("86-13912345678", "40");
        // A wrong code sure to differ from the real one: 111111 if the real code is 000000, and
        // 000000 otherwise.
        type(query, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        tap(query, R.id.btn_confirm);
        await("the refusal", () -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code opens no page.
        assertNull(Flow.nextIntent(BrowserActivity.class));

        type(query, R.id.et_code, code);
        tap(query, R.id.btn_confirm);
        Intent[] page = new Intent[1];
        await("the account's page", () -> (page[0] = Flow.nextIntent(BrowserActivity.class)) != null);
        // The page URL is built on the server's base URL and carries a ticket parameter.
        assertTrue(page[0].getStringExtra("param_url").startsWith(flow.server.getBaseUrl() + "/account/cancellation/orders?ticket="));
    }
}
