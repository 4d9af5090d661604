/*
 * Checks SharePlugin's share call from a page opened against a local BackendServer. Each test
 * sends a share JSON through Page.exec, then reads the ShareDialog that opens, clicks an entry and
 * checks the status, data, clipboard, toast or started activity that the entry produces. The
 * shareAndClick helper asserts that a click closes the panel and sends exactly one final answer.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.m.feature.share.ShareDialog;
import com.zentafen.m.network.NetworkConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * A page shares through SharePlugin: the share panel opens with the page's entries and each entry
 * does its work and answers the page (ShareHelper's codes: 0 done, 1001 app missing, 1003 failed).
 */
@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    /**
     * The JSON is left without its closing brace so that tests can append fields such as
     * actionItems or platforms before closing it.
     */
    private static final String SHARE = "{\"title\":\"周末一日游\",\"content\":\"去哪儿玩\","
            + "\"url\":\"https://m.example.com/trip?id=7\",\"img\":\"https://m.example.com/trip.png\"";
    private BackendServer server;
    private Page page;

    @Before
    public void openPage() throws Exception {
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        page = Page.open("https://m.example.com/trip?id=7");
    }

    @After
    public void close() {
        Page.closeAll();
        server.stop();
    }

    /** Opens the page's share panel and clicks the entry named name; returns the call's answer. */
    private JSONObject shareAndClick(String json, String name) throws Exception {
        String id = page.exec("SharePlugin", "share", json);
        // The panel opens during exec, so the latest dialog can be checked at once, with no
        // idling.
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout items = dialog.findViewById(R.id.share_dialog_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView label = items.getChildAt(i).findViewById(R.id.share_item_name);
            if (name.contentEquals(label.getText())) {
                items.getChildAt(i).performClick();
                // After the click, the panel is closed and the first message is final (keep
                // false), so each share call answers exactly once.
                assertFalse(dialog.isShowing());
                assertFalse(page.await(id, 1).get(0).keep);
                return page.answer(id);
            }
        }
        throw new AssertionError("no entry " + name);
    }

    private String text(int res) {
        return page.activity.getString(res);
    }

    @Test
    public void panelOffersWeChatTimelineAndCopy() throws Exception {
        // This call only inspects the panel; shareAndClick below opens a new panel, and that one
        // becomes the latest dialog.
        page.exec("SharePlugin", "share", SHARE + "}");
        LinearLayout items = ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_items);
        assertEquals(3, items.getChildCount());
        assertEquals(text(R.string.share_wechat_circle),
                ((TextView) items.getChildAt(1).findViewById(R.id.share_item_name)).getText().toString());

        JSONObject copy = shareAndClick(SHARE + "}", text(R.string.share_copy_line));
        assertEquals(0, copy.getInt("status"));
        assertEquals("copy", copy.getString("data"));
        ClipboardManager cm = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link already has the query ?id=7, so ref=app is appended with & to give
        // ...?id=7&ref=app.
        assertEquals("https://m.example.com/trip?id=7&ref=app", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.common_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatWithoutTheAppOrItsSdkReportsTheFailure() throws Exception {
        // Without a WeChat package, the entry answers 1001 with the platform wxsession and shows
        // the not-installed toast.
        JSONObject missing = shareAndClick(SHARE + "}", text(R.string.share_wechat));
        assertEquals(1001, missing.getInt("status"));
        assertEquals("wxsession", missing.getString("data"));
        assertEquals("抱歉，您尚未安装" + text(R.string.share_wechat), ShadowToast.getTextOfLatestToast());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package named com.tencent.mm gets past the install check, but the share
        // itself still fails, with 1003 and the platform wxtimeline.
        shadowOf(page.activity.getPackageManager()).installPackage(weChat);
        JSONObject failed = shareAndClick(SHARE + "}", text(R.string.share_wechat_circle));
        assertEquals(1003, failed.getInt("status"));
        assertEquals("wxtimeline", failed.getString("data"));
        assertEquals("分享到" + text(R.string.share_wechat_circle) + "失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageEntriesReplaceTheDefaultsAndSuggestionOpensFeedback() throws Exception {
        String custom = SHARE + ",\"actionItems\":[{\"actionId\":\"suggestion\",\"name\":\"反馈问题\"},"
                + "{\"actionId\":\"qq\"},{\"actionId\":\"copy\"}]}";
        page.exec("SharePlugin", "share", custom);
        // Three actionItems produce only two entries, so the page's list replaces the defaults
        // instead of adding to them, and not every item becomes an entry.
        assertEquals(2, ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_items)).getChildCount());
        JSONObject suggestion = shareAndClick(custom, "反馈问题");
        assertEquals(0, suggestion.getInt("status"));
        Page.idle();
        String opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("param_url");
        // From the share panel, feedback opens with ref=kefu only, without the from=screenshot
        // that the screenshot flow adds.
        assertEquals(NetworkConfig.getBaseUrl() + "/w/suggest/?ref=kefu", opened);
    }

    @Test
    public void aSingleEntrySharesAtOnceWithoutThePanel() throws Exception {
        // Clears the dialogs left from earlier work, so that a null latest dialog proves this call
        // opened no panel.
        ShadowDialog.reset();
        String id = page.exec("SharePlugin", "share", SHARE + ",\"platforms\":[\"copy\"]}");
        assertNull(ShadowDialog.getLatestDialog());
        // With copy as its only platform, the share runs at once and answers without any click.
        page.await(id, 1);
        assertEquals("copy", page.answer(id).getString("data"));
    }
}
