/*
 * Tests how BottomTabManager picks its tab config. The cached file replaces the bundled asset only
 * when it parses and its version is higher. A server refresh stores a higher version as pending,
 * which the next HomeActivity applies. The manager is a singleton, so its config fields are
 * cleared around every test and between loads.
 */
package com.zentafen.m.feature.home.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velbelix.badgetab.BadgeTabView;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.network.NetworkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import server.BackendServer;

/** Where the bottom tab config comes from: the cached file, the bundled asset, the server. */
@RunWith(RobolectricTestRunner.class)
public class BottomTabConfigTest {
    private final BottomTabManager tabs = BottomTabManager.getInstance();

    /**
     * Before and after each test, so neither a loaded nor a pending config carries over.
     */
    @Before
    @After
    public void forget() {
        tabs.config = null;
        tabs.pendingConfig = null;
    }

    @Test
    public void theCachedConfigWinsOnlyWhenReadableAndNewerThanTheAsset() throws Exception {
        File cache = BottomTabManager.getCacheFile();
        assertFalse(cache.exists());
        TabConfig asset = tabs.getConfig(false);
        assertEquals("1.0.0", asset.version);
        assertEquals(4, asset.tabs.size());

        // Cut off before its closing brackets, so it cannot parse and the asset's 1.0.0 stays.
        write(cache, "{\"version\":\"2.0.0\",\"tabs\":[{\"tabId\":\"home\"}");
        assertEquals("1.0.0", reload().version);
        // Readable but older than 1.0.0, so the asset wins again.
        write(cache, config("0.9.5", "home"));
        assertEquals("1.0.0", reload().version);
        write(cache, config("1.2.0", "home", "account"));
        TabConfig cached = reload();
        assertEquals("1.2.0", cached.version);
        assertEquals(2, cached.tabs.size());
    }

    @Test
    public void aCachedConfigWithFewerVersionPartsThanTheAssetStillLoads() throws Exception {
        // "1.0" against "1.0.0" is not newer, so the asset and its four tabs load without an
        // error.
        write(BottomTabManager.getCacheFile(), config("1.0", "home"));
        TabConfig loaded = reload();
        assertEquals("1.0.0", loaded.version);
        assertEquals(4, loaded.tabs.size());
    }

    @Test
    public void aNewerServerConfigIsKeptForTheNextBuildAndTheStartGoesOnWithoutAServer() throws Exception {
        BackendServer server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        // The server answers that key with a one-element array holding a two-tab 1.1.0 config.
        server.put("home_bottom_tabs", "[" + config("1.1.0", "home", "account") + "]");
        try {
            refreshAndWait();
            assertTrue(tabs.hasPendingConfig());
            assertEquals("1.0.0", tabs.config.version);

            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            // Building the home screen applies the pending config: two tabs, account second.
            assertEquals(2, tabs.tabLayout.getChildCount());
            assertEquals("account", BottomTabManager.getTabItem((BadgeTabView) tabs.tabLayout.getChildAt(1)).tabId);
            home.destroy();
            tabs.config = null;
            // With memory cleared, loading again still gives 1.1.0, so the applied config outlives
            // the in-memory one.
            assertEquals("1.1.0", tabs.getConfig(false).version);

            // The same version again: nothing newer to keep.
            refreshAndWait();
            assertFalse(tabs.hasPendingConfig());
        } finally {
            server.stop();
        }
        // With the server stopped the refresh still calls back and keeps nothing.
        refreshAndWait();
        assertFalse(tabs.hasPendingConfig());
    }

    private TabConfig reload() {
        // Clearing the held config makes getConfig read the cache and asset again.
        tabs.config = null;
        return tabs.getConfig(false);
    }

    /** The splash's use: the action must run whatever the server answers. */
    private void refreshAndWait() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        tabs.refreshConfig(() -> done.set(true));
        // Up to 10 s, idling the main looper so a callback posted there can run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("refreshConfig never called back", done.get());
    }

    private static String config(String version, String... tabIds) {
        // config("1.2.0", "home", "account") gives
        // {"version":"1.2.0","tabs":[{"tabId":"home"},{"tabId":"account"}]}.
        StringBuilder sb = new StringBuilder("{\"version\":\"" + version + "\",\"tabs\":[");
        for (int i = 0; i < tabIds.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"tabId\":\"").append(tabIds[i]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
