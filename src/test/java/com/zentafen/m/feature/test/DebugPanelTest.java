/*
 * Drives the debug panel under Robolectric. A LaunchFlow boots the app to the home screen, and
 * five clicks on the "account" tab must start FunTestActivity. The panel's rows are then checked
 * against the push token, the channel, the log level and the current host. The host menu first
 * gets an invalid custom host, which must leave the menu open and show a toast. Picking another
 * entry then moves the app to ENV_TEST and starts the home screen again. A second test opens both
 * web test activities directly and checks that each one loads its URL and sends a followed link to
 * a new copy of itself.
 */
package com.zentafen.m.feature.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calneno.push.PushManager;
import com.velbelix.badgetab.BadgeTabView;
import com.zentafen.app.util.ErrorLogger;
import com.zentafen.m.R;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.feature.launch.LaunchFlow;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.view.dialog.MenuDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The debug panel, opened from the home screen's last tab, and the web test pages. */
@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest {
    /**
     * Each test assigns this as its first step, and tearDown closes it.
     */
    private LaunchFlow flow;

    @After
    public void tearDown() {
        // Runs after every test, even a failing one, so each LaunchFlow a test opens is closed.
        flow.close();
    }

    @Test
    public void fiveTapsOnTheLastTabOpenThePanelWhichSwitchesTheHost() throws Exception {
        flow = new LaunchFlow(true);
        flow.startToHome();
        BadgeTabView account = BottomTabManager.findTabViewById("account");
        // The panel is expected to start after these five clicks; awaitStarted below waits for the
        // Intent that starts it.
        for (int i = 0; i < 5; i++) {
            account.performClick();
        }
        // The Intent returned by awaitStarted is passed to start, so the panel is built from the
        // same Intent the tab click produced.
        FunTestActivity panel = flow.start(FunTestActivity.class, flow.awaitStarted(FunTestActivity.class));
        assertEquals(PushManager.getDefaultClient().getToken(flow.app), text(panel, R.id.pushTokenTv2));
        assertEquals("official", text(panel, R.id.channelTv));
        // Kept so that, after the host switch, the new host can be shown to differ from this one.
        String customHost = NetworkConfig.getCurrentHost();
        assertEquals(customHost, text(panel, R.id.switchNetHostTv));

        panel.findViewById(R.id.switchLogLevelLayout).performClick();
        // The row click shows a MenuDialog, and the latest dialog is the only handle the test has
        // on it.
        MenuDialog levels = (MenuDialog) ShadowDialog.getLatestDialog();
        // Item 4 of the level menu is expected to select ERROR; both ErrorLogger and the row text
        // must change.
        levels.getItems().get(4).getView(panel).performClick();
        assertEquals("ERROR", ErrorLogger.getLogLevel());
        assertEquals("ERROR", text(panel, R.id.switchLogLevelTv));

        // In the host menu, item 2 is an EditText for a custom host, item 3 confirms, and item 1
        // is the entry expected to select ENV_TEST.
        MenuDialog hosts = openHosts(panel);
        EditText custom = (EditText) hosts.getItems().get(2).getView(panel);
        custom.setText("not a host");
        custom.performClick();
        // Confirming with unparsable custom text must show the rejection toast and keep the menu
        // showing, with no switch made.
        hosts.getItems().get(3).getView(panel).performClick();
        assertEquals("非法的自定义域名，请检查后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(hosts.isShowing());
        // Picking item 1 and confirming must set ENV_TEST, change the host away from the saved one
        // and refresh the row.
        hosts.getItems().get(1).getView(panel).performClick();
        hosts.getItems().get(3).getView(panel).performClick();
        assertEquals(NetworkConfig.ENV_TEST, NetworkConfig.getCurrentEnv());
        assertNotEquals(customHost, NetworkConfig.getCurrentHost());
        assertEquals(NetworkConfig.getCurrentHost(), text(panel, R.id.switchNetHostTv));
        flow.awaitStarted(HomeActivity.class);
    }

    @Test
    public void webTestPagesLoadTheirUrlAndOpenEachLinkInANewPage() throws Exception {
        flow = new LaunchFlow(true);
        // The pages are started with URLs ending t1 and t2, so index i expects the suffix i + 1.
        Activity[] pages = {
                flow.start(WebViewTestActivity.class, WebViewTestActivity.newIntent(flow.app, "https://m.example/t1")),
                flow.start(WebViewTestActivity2.class, WebViewTestActivity2.newIntent(flow.app, "https://m.example/t2")),
        };
        for (int i = 0; i < pages.length; i++) {
            WebView web = LaunchFlow.findWebView(pages[i].getWindow().getDecorView());
            // Lets the page's pending load run before the last loaded URL is read.
            LaunchFlow.settle(50);
            assertEquals("https://m.example/t" + (i + 1), shadowOf(web).getLastLoadedUrl());
            // A true result means the client takes the link itself. It must then start another
            // activity of the same class, carrying the link as the test_url extra.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.example/next"));
            Intent next = flow.awaitStarted(pages[i].getClass());
            assertEquals("https://m.example/next", next.getStringExtra("test_url"));
        }
    }

    private static MenuDialog openHosts(Activity panel) {
        panel.findViewById(R.id.switchNetHostLayout).performClick();
        return (MenuDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Casts to TextView, so it only suits ids whose views are TextViews; an EditText also
     * qualifies.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
