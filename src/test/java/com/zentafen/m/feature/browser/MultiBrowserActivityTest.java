/*
 * Tests MultiBrowserActivity. A page opened with ZZCAppArg=multiplepage hands a tab list to the
 * zzcNativeBridge interface, and the activity then swaps its title bar for a TabLayout with one
 * BrowserFragment per tab, each tagged by its index. setMoreTabs calls the bridge as the first
 * tab's page would, and the tests advance the main looper's clock before checking the tabs. A
 * one-entry list keeps the plain title bar.
 */
package com.zentafen.m.feature.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.zentafen.m.R;
import com.zentafen.m.network.NetworkConfig;

import org.apache.cordova.JavascriptImpl;
import org.apache.cordova.browser.ui.XSystemWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import server.BackendServer;

/** Job 2: a multiplepage URL opens MultiBrowserActivity, whose page asks for tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineWebViewShadow.class)
public class MultiBrowserActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        server.putFile("/w/trip/rent.html", WebPages.utf8("<html><head><title>My trips</title></head></html>"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tab fragments are tagged by position as a string; a missing tag fails here at once instead
     * of as a null pointer later.
     */
    private static XSystemWebView tabWebView(MultiBrowserActivity page, int index) {
        BrowserFragment fragment = (BrowserFragment) page.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(index));
        assertNotNull(fragment);
        return fragment.getCordovaController().getWebView();
    }

    /** The multi-tab page for url, with its first tab's page delivered. */
    private static MultiBrowserActivity openMultiPage(String url) throws Exception {
        MultiBrowserActivity page = Robolectric.buildActivity(MultiBrowserActivity.class,
                MultiBrowserActivity.getIntent(org.robolectric.RuntimeEnvironment.getApplication(), url))
                .setup().get();
        WebPages.idle();
        WebPages.deliver(tabWebView(page, 0));
        return page;
    }

    /** The first tab's page hands the tab list to the bridge. */
    private static void setMoreTabs(MultiBrowserActivity page, String json) throws Exception {
        // Always the bridge registered on the first tab's WebView, whichever tab is selected.
        JavascriptImpl bridge = (JavascriptImpl) shadowOf(tabWebView(page, 0)).getJavascriptInterface("zzcNativeBridge");
        WebPages.bridge(() -> {
            bridge.setMoreTabs(json);
            return null;
        });
    }

    @Test
    public void pageAsksForTabsAndEachTabLoadsItsPage() throws Exception {
        String url = server.getBaseUrl() + "/w/trip/rent.html?ZZCAppArg=multiplepage";
        Intent intent = WebPages.route(url);
        assertEquals(MultiBrowserActivity.class.getName(), intent.getComponent().getClassName());
        MultiBrowserActivity page = Robolectric.buildActivity(MultiBrowserActivity.class, intent).setup().get();
        WebPages.idle();

        XSystemWebView first = tabWebView(page, 0);
        // The first tab loads the URL with its ZZCAppArg query left intact.
        assertEquals(url, shadowOf(first).getLastLoadedUrl());
        WebPages.deliver(first);
        assertEquals("My trips", ((TextView) page.findViewById(R.id.topbarTitleTv)).getText().toString());

        String orders = server.getBaseUrl() + "/w/trip/orders.html";
        // The first entry is marked active, so tab 0 stays selected; the second tab's page is not
        // on the server and is only checked as the last loaded URL.
        setMoreTabs(page, "{\"data\":[{\"title\":\"Rent\",\"url\":\"" + url + "\",\"active\":true},"
                + "{\"title\":\"Orders\",\"url\":\"" + orders + "\"}]}");
        // idleFor advances the clock as well as running ready tasks, so work posted with a delay
        // of up to 1100 ms also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        TabLayout tabs = page.findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(View.GONE, page.findViewById(R.id.titleLayout).getVisibility());

        tabs.getTabAt(1).select();
        WebPages.idle();
        // After selection, the fragment tagged 1 exists, has loaded the orders URL, and its view
        // is visible.
        assertEquals(orders, shadowOf(tabWebView(page, 1)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getSupportFragmentManager().findFragmentByTag("1").getView().getVisibility());

        // Back on a later tab returns to the first tab instead of closing the activity.
        page.onBackPressed();
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void aDroppedTabNoLongerFollowsTheTopBar() throws Exception {
        String url = server.getBaseUrl() + "/w/trip/rent.html?ZZCAppArg=multiplepage";
        MultiBrowserActivity page = openMultiPage(url);
        String tab = "{\"title\":\"Rent\",\"url\":\"" + url + "\"}";
        // Three tabs are set, then two; after the second round no fragment is tagged 2, so the
        // dropped tab has been removed.
        for (String tabs : new String[] {tab + "," + tab + "," + tab, tab + "," + tab}) {
            setMoreTabs(page, "{\"data\":[" + tabs + "]}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        assertNull(page.getSupportFragmentManager().findFragmentByTag("2"));

        BrowserFragment current = (BrowserFragment) page.getSupportFragmentManager().findFragmentByTag("0");
        // Runs the TopbarPlugin action as the first tab's page would; after the tab list shrank,
        // the top bar must show the third element of the argument array.
        current.getCordovaController().getCordovaWebView().getPluginManager()
                .exec("TopbarPlugin", "base_SetSearchBarState", "TopbarPlugin1", "[0,50,\"搜索门店\",\"输入城市\"]");
        WebPages.idle();
        assertEquals("搜索门店", ((TextView) page.findViewById(R.id.topbarTitleTv)).getText().toString());
    }

    @Test
    public void oneTabKeepsThePlainTitle() throws Exception {
        String url = server.getBaseUrl() + "/w/trip/rent.html?ZZCAppArg=multiplepage";
        MultiBrowserActivity page = openMultiPage(url);
        setMoreTabs(page, "{\"data\":[{\"title\":\"Rent\",\"url\":\"" + url + "\",\"active\":true}]}");
        // Checked without advancing the clock: with a single tab the tab layout stays hidden and
        // the title bar stays shown.
        assertEquals(View.GONE, page.findViewById(R.id.tabLayout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.titleLayout).getVisibility());
    }
}
