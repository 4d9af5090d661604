/*
 * Tests the home screen's web parts. HomeActivity builds web tabs from the config that
 * BottomTabManager fetches, shows a stored alert page as a fragment over the home screen, and
 * fetches the web cache config that BrowserActivity pages then serve static files from. Every test
 * depends on NetworkConfig pointing at the local BackendServer. fetchTabs must finish before
 * startHome so that the home screen builds from the fresh config. Fragments are found by tag: web
 * tabs by their URL, and the alert by the name AlertWebFragment.
 */
package com.zentafen.m.feature.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.calneno.common.util.SpUtil;
import com.supylc.h5cache.H5CacheConfig;
import com.zentafen.m.R;
import com.zentafen.m.feature.browser.alert.AlertWebFragment;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.IndexHomeWebFragment;
import com.zentafen.m.feature.home.OtherHomeWebFragment;
import com.zentafen.m.feature.home.SubHomeWebFragment;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.network.NetworkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Jobs 3, 4 and the H5 cache: the home screen's web tabs, its alert page, the cache config. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class HomeWebTest {
    private BackendServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        base = server.getBaseUrl();
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(base);
        server.putFile("/zijia/index.html", WebPages.utf8("<html><head><title>Rent a car</title></head></html>"));
        server.putFile("/w/deals.html", WebPages.utf8("<html><head><title>Deals</title></head></html>"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The splash's step: fetch the tab config so the home screen builds from it. */
    private void fetchTabs() throws Exception {
        // Newer than any config an earlier test left in BottomTabManager.
        String version = "90." + System.currentTimeMillis() / 1000 + ".0";
        // Only home and deals point at pages on the local server; the test looks up fragments for
        // just those two URLs.
        server.add("home_bottom_tabs", "{\"version\":\"" + version + "\",\"tabs\":["
                + "{\"tabId\":\"home\",\"url\":\"" + base + "/zijia/index.html\"},"
                + "{\"tabId\":\"deals\",\"title\":\"Deals\",\"url\":\"" + base + "/w/deals.html\"},"
                + "{\"tabId\":\"account\"}]}");
        // Held in an array so the lambda can set it; waitFor polls until refreshConfig's callback
        // has run, and the test fails if it never does.
        boolean[] done = {false};
        BottomTabManager.getInstance().refreshConfig(() -> done[0] = true);
        assertTrue(WebPages.waitFor(() -> done[0]));
    }

    private HomeActivity startHome() {
        // Built from createHomeIntent; the idle afterwards lets fragment transactions and first
        // loads run before any lookup.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.createHomeIntent(RuntimeEnvironment.getApplication())).setup().get();
        WebPages.idle();
        return home;
    }

    /**
     * Home tab fragments are cast to SubHomeWebFragment to reach the WebView owned by their
     * controller.
     */
    private static WebView webView(Fragment fragment) {
        return ((SubHomeWebFragment) fragment).getCordovaController().getWebView();
    }

    @Test
    public void homeTabsLoadTheirPages() throws Exception {
        fetchTabs();
        HomeActivity home = startHome();
        Fragment index = home.getSupportFragmentManager().findFragmentByTag(base + "/zijia/index.html");
        Fragment deals = home.getSupportFragmentManager().findFragmentByTag(base + "/w/deals.html");
        // The first tab gets the index fragment type and later tabs the other type; only the first
        // starts visible.
        assertTrue(index instanceof IndexHomeWebFragment);
        assertTrue(deals instanceof OtherHomeWebFragment);
        assertEquals(base + "/zijia/index.html", shadowOf(webView(index)).getLastLoadedUrl());
        assertEquals(base + "/w/deals.html", shadowOf(webView(deals)).getLastLoadedUrl());
        assertFalse(index.isHidden());
        assertTrue(deals.isHidden());

        WebPages.deliver(webView(index));
        // Delivering the index page must mark its controller's client info as complete.
        assertTrue(((SubHomeWebFragment) index).getCordovaController().getClientInfo().isComplete());

        // Tapping the deals tab view swaps which fragment is hidden.
        BottomTabManager.findTabViewById("deals").performClick();
        WebPages.idle();
        assertTrue(index.isHidden());
        assertFalse(deals.isHidden());
    }

    @Test
    public void alertPageLastShownOpensOverHomeAndBackClosesIt() throws Exception {
        String alertUrl = base + "/w/alert/coupon.html";
        server.putFile("/w/alert/coupon.html", WebPages.utf8("<html><head><title>Coupon</title></head></html>"));
        // A stored record with the alert URL and showPopup true is what makes the home screen open
        // the alert fragment at start.
        SpUtil.putString("home_alert_web_hisory", "{\"url\":\"" + alertUrl + "\",\"showPopup\":true}");
        HomeActivity home = startHome();
        // The fragment lookup is polled, not checked once after idle.
        assertTrue(WebPages.waitFor(() ->
                home.getSupportFragmentManager().findFragmentByTag("AlertWebFragment") != null));
        AlertWebFragment alert = (AlertWebFragment) home.getSupportFragmentManager().findFragmentByTag("AlertWebFragment");
        WebView webView = alert.getCordovaController().getWebView();
        assertEquals(alertUrl, shadowOf(webView).getLastLoadedUrl());
        View layer = home.findViewById(R.id.alertWebLayout);
        assertEquals(View.VISIBLE, layer.getVisibility());
        WebPages.deliver(webView);

        // Back first closes the alert layer and leaves the home screen open.
        home.onBackPressed();
        WebPages.idle();
        assertFalse(layer.getVisibility() == View.VISIBLE);
        assertFalse(home.isFinishing());
    }

    @Test
    public void alertPageShownOverHomeSurvivesTheHomeScreenBeingRecreated() throws Exception {
        server.putFile("/w/alert/coupon.html", WebPages.utf8("<html><head><title>Coupon</title></head></html>"));
        SpUtil.putString("home_alert_web_hisory", "{\"url\":\"" + base + "/w/alert/coupon.html\",\"showPopup\":true}");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.createHomeIntent(RuntimeEnvironment.getApplication())).setup();
        WebPages.idle();
        assertTrue(WebPages.waitFor(() ->
                controller.get().getSupportFragmentManager().findFragmentByTag("AlertWebFragment") != null));

        // recreate destroys and rebuilds the activity while the alert is showing; the new instance
        // must still be alive afterwards.
        controller.recreate();
        WebPages.idle();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void homeFetchesTheCacheConfigThatPagesServeResourcesFrom() throws Exception {
        // cacheLists names /static/ as the path to cache, so app.js below qualifies and
        // /w/other.js does not.
        server.put("web_cache", "{\"maxFileSize\":20,\"cacheLists\":[\"/static/\"]}");
        server.putFile("/static/app.js", WebPages.utf8("var v = 1;"));
        server.putFile("/w/page.html", WebPages.utf8("<html><head><title>P</title></head></html>"));
        // Kept to detect replacement: the wait ends only once the cache is ready and getInstance
        // returns a different object.
        H5CacheConfig before = H5CacheConfig.getInstance();
        startHome();
        assertTrue(WebPages.waitFor(() -> WebCacheManager.isCacheReady() && H5CacheConfig.getInstance() != before));

        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class,
                BrowserActivity.getIntent(RuntimeEnvironment.getApplication(), base + "/w/page.html")).setup().get();
        WebView webView = page.findViewById(R.id.cordova_webview);
        WebPages.deliver(webView);
        BrowserWebViewClient client = (BrowserWebViewClient) shadowOf(webView).getWebViewClient();
        // The first request under /static/ is answered by the client; after the server file
        // changes, the same bytes still come back, which shows they came from the cache, and a
        // path outside the list gets null, leaving the load to the WebView.
        assertEquals("var v = 1;", body(client.shouldInterceptRequest(webView, resource(base + "/static/app.js"))));
        server.putFile("/static/app.js", WebPages.utf8("var v = 2;"));
        assertEquals("var v = 1;", body(client.shouldInterceptRequest(webView, resource(base + "/static/app.js"))));
        assertEquals(null, client.shouldInterceptRequest(webView, resource(base + "/w/other.js")));
    }

    /**
     * Wraps the request as a sub-resource GET, keeping only the URL and headers from
     * WebPages.request.
     */
    private static android.webkit.WebResourceRequest resource(String url) {
        android.webkit.WebResourceRequest main = WebPages.request(url, false);
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return main.getUrl(); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return main.getRequestHeaders(); }
        };
    }

    /**
     * Asserts that a response exists before reading it, so a missed interception fails here rather
     * than as a null pointer.
     */
    private static String body(WebResourceResponse response) throws Exception {
        assertNotNull(response);
        return WebPages.read(response.getData());
    }
}
