/*
 * Tests the tab bar plug-ins from inside the home tab's web page. Before each test, the backend
 * starts, NetworkConfig is pointed at it, HomeActivity is built, and a Page is attached to the
 * current tab fragment's Cordova web view. Each test calls plug-ins through that Page and switches
 * tabs by clicking the tab views. After each test, the activity and server are torn down.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.network.NetworkConfig;

import org.apache.cordova.browser.ui.BaseAppWebFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import server.BackendServer;

/**
 * The tab bar plug-ins, called by the home tab's page inside HomeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabPluginsTest {
    private BackendServer server;
    private ActivityController<HomeActivity> home;
    private Page page;

    @Before
    public void openHome() throws Exception {
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The tabs and the first fragment appear only after queued main-looper work runs, so the
        // current fragment is read after idling.
        Page.idle();
        BaseAppWebFragment<?> web = (BaseAppWebFragment<?>) BottomTabManager.getInstance().getCurrentFragment(true);
        // attach, not open, is used because the page lives in HomeActivity's fragment; it is
        // therefore not in Page's opened list and close() destroys the activity itself.
        page = Page.attach(home.get(), web.getCordovaController().getCordovaWebView(), web.getUrl());
    }

    @After
    public void close() {
        // The activity is torn down before the server stops, so nothing it still sends finds the
        // server gone.
        home.pause().stop().destroy();
        server.stop();
    }

    private static void select(String tabId) {
        BottomTabManager.findTabViewById(tabId).performClick();
        // Lets the click's listeners, and any answer they queue for the page, run before the test
        // reads results.
        Page.idle();
    }

    @Test
    public void tabConfigListsTheTabsInOrder() throws Exception {
        String id = page.exec("TabbarConfigPlugin", "base_getAppTabConfig");
        JSONArray tabs = page.answer(id).getJSONArray("data");
        assertEquals(4, tabs.length());
        assertEquals("home", tabs.getJSONObject(0).getString("tabId"));
        assertEquals("account", tabs.getJSONObject(3).getString("tabId"));
        // setting the config is accepted and not answered
        String set = page.exec("TabbarConfigPlugin", "base_setAppTabConfig", "{}");
        // results() polls the bridge first, so an empty list means no message for set was queued
        // at all.
        assertTrue(page.results(set).isEmpty());
    }

    @Test
    public void tabSelectionReachesTheListeningPageUntilItStopsListening() throws Exception {
        String id = page.exec("TabbarPlugin", "onTabbarSelected");
        // keep set means the callback stays registered for the selection messages that follow.
        assertTrue(page.last(id).keep);
        select("account");
        select("home");
        // Blocks, running the looper, for up to ten seconds until two messages have arrived for
        // id.
        List<Page.Result> results = page.await(id, 2);
        assertEquals(2, results.size());
        assertTrue(results.get(1).keep);
        assertEquals("home", new JSONObject(results.get(1).payload).getString("tabId"));

        // a later call without callbacks ends the listening
        page.execNoCallback("TabbarPlugin", "onTabbarSelected");
        select("account");
        select("home");
        // Gives any late message time to arrive, so the count below would catch it.
        Thread.sleep(200);
        assertEquals(2, page.results(id).size());
    }
}
