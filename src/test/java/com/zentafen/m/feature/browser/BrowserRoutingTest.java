/*
 * Checks how a loaded order page's requests are routed by BrowserActivity's clients. Links either
 * start another activity or stay in the WebView, custom schemes open native screens or WeChat,
 * cordova.js is served or injected, and file inputs go through a chooser. setUp leaves a page
 * already built and delivered, so each test starts with one history entry and the clients
 * attached. WebPages.tap returns the override decision: true means the app took the link, and
 * false means the WebView loads it itself.
 */
package com.zentafen.m.feature.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zentafen.m.R;
import com.zentafen.m.feature.account.LoginActivity;
import com.zentafen.m.network.NetworkConfig;

import org.apache.cordova.util.CordovaUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import server.BackendServer;

/** Job 6: how links inside a page are routed, cordova.js, and <input type=file>. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class BrowserRoutingTest {
    private BackendServer server;
    /**
     * The server's base URL, cached once; every expected URL in these tests is built from it.
     */
    private String base;
    private BrowserActivity page;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        base = server.getBaseUrl();
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(base);
        server.putFile("/w/order/detail.html", WebPages.utf8("<html><head><title>Order</title></head></html>"));
        Intent intent = WebPages.route(base + "/w/order/detail.html");
        page = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        webView = page.findViewById(R.id.cordova_webview);
        WebPages.deliver(webView);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Drains the main looper first so that activities started from posted work are also seen, then
     * pops one intent per call; each check after a tap therefore sees only that tap's intent, or
     * null when nothing started.
     */
    private Intent nextStarted() {
        WebPages.idle();
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void linksOpenNewPagesUnlessFlaggedToStay() {
        // A plain link without ZZCAppArg leaves this page and opens another BrowserActivity, which
        // receives the URL under param_url.
        assertTrue(WebPages.tap(webView, base + "/w/car/list.html"));
        Intent next = nextStarted();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(base + "/w/car/list.html", next.getStringExtra("param_url"));

        // When appopenpage and selfopenpage are both present, a new page still starts.
        assertTrue(WebPages.tap(webView, base + "/w/car/list.html?ZZCAppArg=appopenpage,selfopenpage"));
        assertEquals(BrowserActivity.class.getName(), nextStarted().getComponent().getClassName());

        assertFalse(WebPages.tap(webView, base + "/w/car/list.html?ZZCAppArg=selfopenpage"));
        assertNull(nextStarted());

        // The zzczijia scheme maps to native screens: native.to/login opens the login screen while
        // this page stays open beneath it.
        assertTrue(WebPages.tap(webView, "zzczijia://native.to/login?sourceUrl=x"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(page.isFinishing());
    }

    @Test
    public void loginOnlyPageReachedInPlaceOpensLoginInstead() {
        String orders = base + "/w/my/orders.html?ZZCAppArg=au_user";
        // Calls the client directly with a main-frame request (second argument true) instead of
        // tapping; au_user marks the page, so the load is overridden and login opens instead.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, WebPages.request(orders, true)));
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void weChatLinksStartWeChatOrAskToInstallIt() {
        // checkActivities makes a start fail when no activity handles the intent, so the first tap
        // finds no handler and must show the install hint instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(WebPages.tap(webView, "weixin://dl/business/?t=abc"));
        assertEquals(page.getString(R.string.please_install_wechat), ShadowToast.getTextOfLatestToast());

        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("weixin");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(weChat);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(weChat, filter);
        assertTrue(WebPages.tap(webView, "weixin://dl/business/?t=abc"));
        // Read from the application shadow, which records activity starts made from any context.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("weixin://dl/business/?t=abc"), started.getData());
    }

    @Test
    public void weChatH5PayRunsInThePageAndReturnsToTheMerchantPage() {
        String paid = base + "/w/order/paid.html";
        // The pay page carries the merchant page as an encoded redirect_url; it must load in place
        // (false) and start nothing.
        String checkout = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1&redirect_url="
                + Uri.encode(paid);
        assertFalse(WebPages.tap(webView, checkout));
        assertNull(nextStarted());
        // The pay page's weixin hand-off is taken by the app and started as an outside intent with
        // its data string exactly as given.
        assertTrue(WebPages.tap(webView, "weixin://wap/pay?prepayid=1"));
        Intent weChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("weixin://wap/pay?prepayid=1", weChat.getDataString());
        // Returning to the merchant page also stays in the same WebView and starts nothing.
        assertFalse(WebPages.tap(webView, paid));
        assertNull(nextStarted());
    }

    @Test
    public void cordovaJsIsServedToPagesThatAskAndInjectedIntoOthers() throws Exception {
        // The script injected on page load must be exactly cordova.js as read from the app's
        // stream, sent as one javascript: URL.
        String js = CordovaUtils.getCordovaJsStringFromStream(page);
        assertEquals("javascript:" + js, WebPages.lastJavascript(webView));
        // Injected as one javascript: URL, which loses its line breaks: no line comments allowed.
        assertFalse(js.replace("\n", "").contains("//"));

        // After reloading the page, the client must answer a request for /js/cordova.js with the
        // same text locally, even though the server has no such file.
        webView.loadUrl(base + "/w/order/detail.html");
        BrowserWebViewClient client = (BrowserWebViewClient) shadowOf(webView).getWebViewClient();
        android.webkit.WebResourceResponse served =
                client.shouldInterceptRequest(webView, WebPages.request(base + "/js/cordova.js", false));
        assertEquals(js, WebPages.read(served.getData()));
        // A page that fetched cordova.js itself gets no second injection: after delivery, the last
        // javascript: URL run is still this one.
        webView.loadUrl("javascript:void(0)");
        WebPages.deliver(webView);
        assertEquals("javascript:void(0)", WebPages.lastJavascript(webView));
    }

    @Test
    public void fileInputGetsThePickedFileOrNothing() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Each result overwrites this value, so the final null proves that cancelling called back
        // rather than leaving the earlier array in place.
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = picked::set;
        // A return of true means the client took the chooser over; it must start an ACTION_CHOOSER
        // intent for a result.
        assertTrue(chrome.onShowFileChooser(webView, callback, params("application/pdf")));
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri doc = Uri.parse("content://docs/licence.pdf");
        // A chosen file arrives as the result intent's data and is passed back as a one-element
        // array.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[]{doc}, picked.get());

        assertTrue(chrome.onShowFileChooser(webView, callback, params("application/pdf")));
        chooser = shadowOf(page).getNextStartedActivityForResult();
        // Cancelling with no data must still call the callback, with null.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    /**
     * Only the mode and accept types carry values; createIntent returns null, so the chooser
     * intent started above comes from the client itself.
     */
    private static WebChromeClient.FileChooserParams params(String accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
