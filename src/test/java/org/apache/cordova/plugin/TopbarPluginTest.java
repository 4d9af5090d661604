/*
 * Checks how TopbarPlugin calls from a page in BrowserActivity change the native top bar, and how
 * its buttons and menus answer. A call made with exec keeps its callback, and each click answers
 * that callback again. A call made with execNoCallback makes the same control raise a DOM event
 * instead, and the tests read that event from the page's last script. Later calls replace the
 * controls that earlier calls set up.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentafen.m.R;
import com.zentafen.m.network.NetworkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * The native top bar as pages drive it through TopbarPlugin in BrowserActivity: its buttons and
 * menus answer the page's kept callback, or a DOM event when the page gave none.
 */
@RunWith(RobolectricTestRunner.class)
public class TopbarPluginTest {
    private static final String URL = "https://m.example.com/w/list.html";
    private BackendServer server;
    private Page page;

    @Before
    public void openPage() throws Exception {
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
        page = Page.open(URL);
    }

    @After
    public void close() {
        Page.closeAll();
        server.stop();
    }

    private <T extends View> T view(int id) {
        return page.activity.findViewById(id);
    }

    @Test
    public void rightButtonsReportTheirIndex() throws Exception {
        String id = page.exec("TopbarPlugin", "base_navbarRightButtons",
                "[{\"text\":\"保存\"},{\"text\":\"分享\",\"textColor\":\"#2871F7\"}]");
        // The right bar holds one view per button, in the order they were given, so the button at
        // index 1 is the second one, "分享".
        LinearLayout right = view(R.id.vg_topbar_right);
        assertEquals(2, right.getChildCount());
        TextView share = (TextView) right.getChildAt(1);
        assertEquals("分享", share.getText().toString());
        assertEquals(Color.parseColor("#2871F7"), share.getCurrentTextColor());
        // The callback is kept both before and after the click, so every click on a button answers
        // again with that button's index.
        assertTrue(page.last(id).keep);
        share.performClick();
        assertEquals(1, page.answer(id).getInt("buttonIndex"));
        assertTrue(page.last(id).keep);

        // This call replaces the earlier buttons. Because it has no callback, a click raises
        // app:navbarRightButtonsClick, and its detail shows up in the script as escaped JSON.
        page.execNoCallback("TopbarPlugin", "base_navbarRightButtons", "[{\"text\":\"完成\"}]");
        assertEquals(1, right.getChildCount());
        right.getChildAt(0).performClick();
        assertTrue(page.lastScript().contains("app:navbarRightButtonsClick"));
        assertTrue(page.lastScript().contains("\\\"buttonIndex\\\":0"));
    }

    @Test
    public void menusAnswerTheActionThatSetThem() throws Exception {
        String list = page.exec("TopbarPlugin", "appCustomRightBarList",
                "[{\"type\":\"myOrder\",\"title\":\"我的订单\"},{\"type\":\"systemMessage\",\"title\":\"消息\"}]");
        View more = view(R.id.iv_topbar_right);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The more icon opens a popup whose content is a LinearLayout with one TextView per menu
        // item, in the given order.
        LinearLayout items = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("消息", ((TextView) items.getChildAt(1)).getText().toString());
        items.getChildAt(1).performClick();
        assertEquals(1, page.answer(list).getInt("buttonIndex"));

        // The list callback's message count is recorded first, so the test can show that the
        // popover's click answers only the popover's own action.
        int listMessages = page.results(list).size();
        String popover = page.exec("TopbarPlugin", "base_navbarRightPopover", "[{\"type\":\"del\",\"title\":\"删除\"}]");
        // Unlike the list, the popover opens as soon as it is called, without a click on the more
        // icon.
        items = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("删除", ((TextView) items.getChildAt(0)).getText().toString());
        items.getChildAt(0).performClick();
        assertEquals(0, page.answer(popover).getInt("buttonIndex"));
        assertEquals(listMessages, page.results(list).size());
    }

    @Test
    public void menuAfterRightButtonsPutsEachMoreIconInItsOwnBar() throws Exception {
        page.execNoCallback("TopbarPlugin", "base_navbarRightButtons", "[{\"text\":\"保存\"}]");
        page.exec("TopbarPlugin", "appCustomRightBarList", "[{\"type\":\"myOrder\",\"title\":\"我的订单\"}]");
        // After idling, each bar holds only its own more icon; the earlier save button is gone
        // from the right bar.
        Page.idle();
        LinearLayout right = view(R.id.vg_topbar_right);
        LinearLayout rightTransparent = view(R.id.vg_topbar_right_transparent);
        assertEquals(1, right.getChildCount());
        assertEquals(R.id.iv_topbar_right, right.getChildAt(0).getId());
        assertEquals(1, rightTransparent.getChildCount());
        assertEquals(R.id.iv_topbar_right_transparent, rightTransparent.getChildAt(0).getId());
    }

    @Test
    public void leftButtonTakesTheBackPressUnlessReleased() throws Exception {
        // A text left button replaces the back arrow and the back word. Both are set INVISIBLE
        // rather than GONE. While the callback is kept, a back press goes to the page as {} and
        // the activity does not finish.
        String id = page.exec("TopbarPlugin", "base_customNavbarLeftButton", "", "", "关闭", "#FF0000");
        TextView back = view(R.id.tv_back);
        assertEquals("关闭", back.getText().toString());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_back).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.tv_back_word).getVisibility());
        page.activity.onBackPressed();
        assertFalse(page.activity.isFinishing());
        assertEquals("{}", page.last(id).payload);
        assertTrue(page.last(id).keep);

        // The back type without a callback still takes the back press, and raises
        // app:navbarLeftButtonClick instead.
        page.execNoCallback("TopbarPlugin", "base_customNavbarLeftButton", "back", "", "", "");
        page.activity.onBackPressed();
        assertFalse(page.activity.isFinishing());
        assertTrue(page.lastScript().contains("app:navbarLeftButtonClick"));

        // With a false final argument, the back press is released and the activity finishes.
        page.exec("TopbarPlugin", "base_customNavbarLeftButton", "back", "", "", "", null, null, null, false);
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void rightTextButtonAnswersOrRaisesItsEvent() throws Exception {
        String id = page.exec("TopbarPlugin", "base_customNavbarRightButton", "text", "", "筛选", "#333333");
        LinearLayout right = view(R.id.vg_topbar_right);
        TextView filter = (TextView) right.getChildAt(0);
        assertEquals("筛选", filter.getText().toString());
        filter.performClick();
        assertEquals("{}", page.last(id).payload);

        // Without a callback, this call replaces the filter button (still one child), and a click
        // raises barRightButton-click.
        page.execNoCallback("TopbarPlugin", "base_customNavbarRightButton", "text", "", "重置", "");
        assertEquals(1, right.getChildCount());
        right.getChildAt(0).performClick();
        assertTrue(page.lastScript().contains("barRightButton-click"));
    }

    @Test
    public void styleTitleAndSearchBar() throws Exception {
        // The style is applied after idling; the call then answers with the style name, and the
        // bar background becomes a ColorDrawable of the given colour.
        String style = page.exec("TopbarPlugin", "base_setTopBarStyle", "blue", "#2871F7");
        Page.idle();
        assertEquals("blue", page.answer(style).getString("data"));
        assertEquals(Color.parseColor("#2871F7"), ((ColorDrawable) view(R.id.topbarLayout).getBackground()).getColor());

        String search = page.exec("TopbarPlugin", "base_SetSearchBarState", 0, 50, "搜索门店", "输入城市");
        Page.idle();
        assertEquals(0, page.answer(search).getInt("status"));
        // The first text given to the search bar becomes the title.
        assertEquals("搜索门店", ((TextView) view(R.id.topbarTitleTv)).getText().toString());
        // the page starts at the top, so the bar starts fully faded into the transparent one
        assertEquals(View.GONE, view(R.id.topbarLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.topbarLayoutTransparent).getVisibility());

        String title = page.exec("TopbarPlugin", "webviewtitle", "订单详情", true, "#FF0000", "待支付", "");
        TextView titleView = view(R.id.topbarTitleTv);
        assertEquals("订单详情", titleView.getText().toString());
        assertEquals(Color.RED, titleView.getCurrentTextColor());
        assertEquals("待支付", ((TextView) view(R.id.tv_topbar_subtitle)).getText().toString());
        // A click on the title answers the webviewtitle callback with {}.
        titleView.performClick();
        assertEquals("{}", page.last(title).payload);
        // a title the page set is kept over the titles its loads report
        ((com.zentafen.m.feature.browser.BrowserActivity) page.activity).onReceivedTitle("list.html");
        assertEquals("订单详情", titleView.getText().toString());
    }
}
