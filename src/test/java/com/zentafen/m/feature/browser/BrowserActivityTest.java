/*
 * Drives BrowserActivity under Robolectric against a local BackendServer. Each test routes a URL
 * to an intent through WebPages.route, builds the activity, and lets WebPages.deliver hand the
 * server's response to the WebView, so titles, history and view visibility can then be checked.
 * setUp starts the server and points NetworkConfig's custom host at it before any page opens,
 * because both the routed URLs and the served files depend on that base URL. The
 * EngineWebViewShadow config makes javascript: loads and back navigation follow the shadow's
 * history, and the back-arrow and bridge tests rely on that.
 */
package com.zentafen.m.feature.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.model.Account;
import com.zentafen.m.network.NetworkConfig;

import org.apache.cordova.browser.ui.XSystemWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Jobs 1 and 5: a web page in BrowserActivity, its top bar, history, error page and bridges. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class BrowserActivityTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so each test gets its own port and its own
     * set of files.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; getBaseUrl then reports the port actually taken, so every
        // path is built from it and never hard-coded.
        server = BackendServer.start(0);
        // Both settings must be in place before an activity is built, since routing and loading
        // resolve against this host.
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        // Only these two pages exist on the server; their titles are what the top bar is expected
        // to show once the page is delivered.
        server.putFile("/w/order/detail.html", WebPages.utf8("<html><head><title>Order 42</title></head></html>"));
        server.putFile("/w/order/car.html", WebPages.utf8("<html><head><title>Car</title></head></html>"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Goes through the same router that links use, checks that it chose BrowserActivity, then
     * builds the activity to its resumed state and drains pending main-thread work so the first
     * load has been issued.
     */
    private BrowserActivity open(String path) {
        Intent intent = WebPages.route(server.getBaseUrl() + path);
        // A null intent or a different target class means the URL was not routed to a plain
        // browser page; failing here keeps later assertions from reporting a misleading cause.
        assertNotNull(intent);
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebPages.idle();
        return page;
    }

    private static XSystemWebView webView(BrowserActivity page) {
        return page.findViewById(R.id.cordova_webview);
    }

    private static String title(BrowserActivity page) {
        return ((TextView) page.findViewById(R.id.topbarTitleTv)).getText().toString();
    }

    @Test
    public void openUrlShowsThePageWithItsTitle() throws Exception {
        BrowserActivity page = open("/w/order/detail.html");
        // At this point the load has only been issued and nothing has been fetched, which is why
        // deliver follows and the title is read after it.
        assertEquals(server.getBaseUrl() + "/w/order/detail.html", shadowOf(webView(page)).getLastLoadedUrl());
        // The assertion expects deliver to report 200, which confirms that the file put in setUp
        // was found.
        assertEquals(200, WebPages.deliver(webView(page)));
        assertEquals("Order 42", title(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.titleLayout).getVisibility());
    }

    @Test
    public void backArrowWalksTheHistoryThenClosesThePage() throws Exception {
        BrowserActivity page = open("/w/order/detail.html");
        XSystemWebView webView = webView(page);
        WebPages.deliver(webView);
        // selfopenpage in ZZCAppArg keeps the link inside this activity, so tap returns false (not
        // overridden) and the history grows to two entries instead of a new page starting.
        String second = server.getBaseUrl() + "/w/order/car.html?ZZCAppArg=selfopenpage";
        assertFalse(WebPages.tap(webView, second));
        WebPages.deliver(webView);
        assertEquals("Car", title(page));

        // On the first click there is a previous entry, so the arrow goes back inside the WebView
        // and the activity stays open; on the second click the history is at index 0, so the
        // activity finishes.
        page.findViewById(R.id.iv_back).performClick();
        assertEquals(server.getBaseUrl() + "/w/order/detail.html",
                webView.copyBackForwardList().getCurrentItem().getUrl());
        assertFalse(page.isFinishing());
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backSkipsWeChatPayPages() throws Exception {
        BrowserActivity page = open("/w/order/detail.html");
        XSystemWebView webView = webView(page);
        WebPages.deliver(webView);
        // The history becomes detail, pay page, paid page; a single back press must land two
        // entries back, skipping over the pay entry.
        shadowOf(webView).pushEntryToHistory("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1");
        shadowOf(webView).pushEntryToHistory(server.getBaseUrl() + "/w/order/paid.html");
        page.onBackPressed();
        assertEquals(server.getBaseUrl() + "/w/order/detail.html",
                webView.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void unreachablePageShowsErrorPageThatReloads() throws Exception {
        BrowserActivity page = open("/w/order/detail.html");
        XSystemWebView webView = webView(page);
        // Reports a failed load with error code -2; the activity must swap the WebView for the
        // error layout.
        WebPages.fail(webView, -2);
        View errorPage = page.findViewById(R.id.netErrorLayout);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Moves the last loaded URL away from the page first, so the check below proves that the
        // click reloaded the failed URL and is not just reading the old value.
        webView.loadUrl("about:blank");
        errorPage.performClick();
        WebPages.idle();
        assertEquals(server.getBaseUrl() + "/w/order/detail.html", shadowOf(webView).getLastLoadedUrl());
        WebPages.deliver(webView);
        // After a successful delivery both views swap back, and the title comes from the reloaded
        // page.
        assertEquals(View.GONE, errorPage.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("Order 42", title(page));
    }

    @Test
    public void zentafenBridgeSetsTitleShowsMessageAndLogsOff() throws Exception {
        BrowserActivity page = open("/w/order/detail.html");
        XSystemWebView webView = webView(page);
        WebPages.deliver(webView);
        // The bridge object registered under the name zentafen is fetched from the shadow; each of
        // its methods is then called through WebPages.bridge.
        BrowserJavascriptInterface zentafen =
                (BrowserJavascriptInterface) shadowOf(webView).getJavascriptInterface("zentafen");

        WebPages.bridge(() -> { zentafen.setMBrowserTitle("Pick-up slip"); return null; });
        assertEquals("Pick-up slip", title(page));

        WebPages.bridge(() -> { zentafen.showMessageDialog("Notice", "<b>Bring your licence</b>"); return null; });
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Robolectric's WebView never gets a size, so there is nothing to draw: the page is told so.
        WebPages.bridge(() -> { zentafen.saveOrderPicture(); return null; });
        // The exact toast text is compared, so changing that message means changing this literal
        // too.
        assertEquals("保存提车单失败, 请重试", ShadowToast.getTextOfLatestToast());

        // An account with a user id is installed first so that LogOff has a session to end;
        // afterwards the account must read as logged out, the home screen must be started and this
        // page must be finishing.
        Account account = new Account();
        account.setUserId("1001");
        MainApplication.getInstance().setAccount(account, false);
        WebPages.bridge(() -> { zentafen.LogOff(); return null; });
        assertFalse(MainApplication.getInstance().getAccount().isLogined());
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void nativeBridgeAnswersNetworkLanguageAndReadyState() throws Exception {
        BrowserActivity page = open("/w/order/detail.html");
        XSystemWebView webView = webView(page);
        ZZCJavascriptInterface bridge =
                (ZZCJavascriptInterface) shadowOf(webView).getJavascriptInterface("zzcNativeBridge");
        // The active network is first set to a connected Wi-Fi network, for which the bridge must
        // report available and type 1; with no active network it must report unavailable and type
        // 0.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(WebPages.bridge(bridge::networkIsAvailable));
        assertEquals(1, (int) WebPages.bridge(bridge::getNetworkType));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(WebPages.bridge(bridge::networkIsAvailable));
        assertEquals(0, (int) WebPages.bridge(bridge::getNetworkType));
        assertEquals("en-US", WebPages.bridge(bridge::getSystemLanguage));
        // No display cutout exists under the test runner, so the notch height is expected to be 0.
        assertEquals(0, (int) WebPages.bridge(bridge::getNotchHeight));

        View loading = page.findViewById(R.id.mbrowser_center_progressbar_layout);
        // The centre spinner is still showing because this test never delivers the page; only the
        // ready state drives it, so loading keeps it visible and interactive hides it.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The bridge receives the URL alongside the state, so the currently loaded URL is passed.
        String url = shadowOf(webView).getLastLoadedUrl();
        WebPages.bridge(() -> { bridge.onReadyStateChanged("loading", url); return null; });
        assertEquals(View.VISIBLE, loading.getVisibility());
        WebPages.bridge(() -> { bridge.onReadyStateChanged("interactive", url); return null; });
        assertEquals(View.GONE, loading.getVisibility());
    }
}
