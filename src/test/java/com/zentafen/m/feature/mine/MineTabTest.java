/*
 * Drives HomeActivity's Mine tab through the account Flow helper against a server whose mine_page,
 * badges and users records the tests set as JSON. Row 0 of rv_mine_login is the header with the
 * name, monthly card, wallet list and service button; the section entries follow, and a sign-out
 * row is added only while signed in. Loading is asynchronous, so checks wait on conditions through
 * await instead of asserting at once. Pull to refresh is triggered by reading SwipeRefreshLayout's
 * private mListener and calling onRefresh directly.
 */
package com.zentafen.m.feature.mine;

import static com.zentafen.m.feature.account.Flow.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.account.Flow;
import com.zentafen.m.feature.account.LoginActivity;
import com.zentafen.m.feature.account.QuickLoginActivity;
import com.zentafen.m.feature.browser.BrowserActivity;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.HomeIntents;
import com.zentafen.m.feature.mine.cs.BookCallDialog;
import com.zentafen.m.feature.mine.cs.BusyDialog;
import com.zentafen.m.feature.mine.cs.CallListDialog;
import com.zentafen.m.feature.mine.cs.NetworkCallLoginDialog;
import com.zentafen.m.feature.mine.cs.WarningDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The Mine tab (tab "account") against the stand-in: signed out, signed in, refreshed, signed out again; customer service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MineTabTest {
    private static final String HOST = "https://m.carhire.example";
    private Flow flow;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        flow = new Flow();
        // One account, user id 200001. The badges for 200002 set below must never show for it.
        flow.user("200001", "86-13912345678", "li@example.com", "Passw0rd123", "小李");
        // Wallet has three entries, two with badge ids. Section has two, the second with
        // arrow_left_text. Service has an online entry and five hotlines, which become rows 1 to 5
        // of the call list in this order: tel, network call, busy with _bookCall, warning, booked
        // callback.
        flow.server.put("mine_page", "{"
                + "\"monthly\":{\"title\":\"租车月卡\",\"sub_title\":\"每月立减\",\"link_title\":\"立即开通\",\"link\":\"" + HOST + "/monthly\"},"
                + "\"wallet\":{\"list\":[{\"title\":\"优惠券\",\"link\":\"" + HOST + "/coupon\",\"badge_id\":\"coupon\"},"
                + "{\"title\":\"积分\",\"link\":\"" + HOST + "/points\",\"badge_id\":\"points\"},{\"title\":\"余额\",\"link\":\"" + HOST + "/balance\"}]},"
                + "\"section\":[{\"title\":\"常用驾驶人\",\"link\":\"" + HOST + "/drivers\",\"badge_id\":\"drivers\"},"
                + "{\"title\":\"发票\",\"link\":\"" + HOST + "/invoice\",\"badge_id\":\"invoice\",\"arrow_left_text\":\"开发票\"}],"
                + "\"service\":{\"online\":{\"title\":\"在线客服\",\"url\":\"" + HOST + "/kf\"},\"hotlines\":["
                + "{\"title\":\"国内热线\",\"url\":\"tel:4001234567\",\"content\":\"24小时\"},"
                + "{\"title\":\"网络电话\",\"url\":\"zzczijia://native.to/voip?account=kf&callNumber=4001234567\"},"
                + "{\"title\":\"境外热线\",\"url\":\"tel:+861012345678\",\"is_busy\":1,\"busy_message\":\"坐席繁忙\","
                + "\"_bookCall\":{\"title\":\"预约回电\",\"url\":\"" + HOST + "/kf/book\",\"is_ordered\":0}},"
                + "{\"title\":\"投诉热线\",\"url\":\"tel:4009999999\",\"warning\":{\"message\":\"仅受理投诉\","
                + "\"negativeBtn\":{\"text\":\"继续拨打\"},\"positiveBtn\":{\"text\":\"在线咨询\",\"url\":\"" + HOST + "/kf/online\"}}},"
                + "{\"title\":\"回电\",\"_isCallback\":true,\"is_ordered\":1,\"order_tip\":\"已预约，请等待回电\"}]}}");
        // A text badge on coupon and a dot on invoice for this user, plus a dot on drivers that
        // belongs to another user id.
        flow.server.put("badges", "[{\"userid\":\"200001\",\"badge_id\":\"coupon\",\"badge\":{\"type\":\"text\",\"text\":\"3张\"}},"
                + "{\"userid\":\"200001\",\"badge_id\":\"invoice\",\"badge\":{\"type\":\"dot\"}},"
                + "{\"userid\":\"200002\",\"badge_id\":\"drivers\",\"badge\":{\"type\":\"dot\"}}]");
        // The activity opens straight on the account tab.
        home = flow.open(HomeActivity.class, HomeIntents.createAccountTabIntent(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        flow.close();
    }

    private RecyclerView list() {
        return home.findViewById(R.id.rv_mine_login);
    }

    private View row(int position) {
        // A null holder fails with the position in the message rather than with a
        // NullPointerException.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void awaitName(String name) {
        // Polls until the adapter is set and row 0 carries the expected name.
        await("the header's " + name, () -> list().getAdapter() != null && list().findViewHolderForAdapterPosition(0) != null
                && name.equals(text(row(0), R.id.nameTv)));
    }

    @Test
    public void theTabShowsTheSignedInUsersDataAndBadgesAndFollowsSignInPullAndSignOut() throws Exception {
        awaitName("点击登录");
        // Signed out: the header plus the two section rows, and no wallet entries.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("常用驾驶人", text(row(1), R.id.tvTitle));
        assertEquals(0, ((RecyclerView) row(0).findViewById(R.id.walletRv)).getAdapter().getItemCount());

        flow.signIn("li@example.com", "Passw0rd123");
        awaitName("小李");
        // Row 2 is the invoice entry, whose dot badge shows that the badges have arrived.
        await("the badges", () -> shown(row(2), R.id.redDot));
        View header = row(0);
        assertEquals("租车月卡", text(header, R.id.monthlyTitleTv));
        assertEquals("立即开通", text(header, R.id.monthlyBuyTv));
        RecyclerView wallet = header.findViewById(R.id.walletRv);
        assertEquals(3, wallet.getAdapter().getItemCount());
        View coupons = wallet.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("优惠券", text(coupons, R.id.tvTitle));
        assertEquals("3张", text(coupons, R.id.redDotTv));
        assertTrue(shown(coupons, R.id.redDotTv));
        // The points entry has a badge_id but no badge for this user.
        assertFalse(shown(wallet.findViewHolderForAdapterPosition(1).itemView, R.id.redDotTv));
        assertEquals("开发票", text(row(2), R.id.subTitle));
        // The drivers dot belongs to user 200002, so it stays hidden.
        assertFalse(shown(row(1), R.id.redDot));
        // Signing in adds the fourth row, which is the sign-out row.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("退出登录", ((TextView) row(3)).getText().toString());

        // Pull to refresh: the header follows the server.
        flow.server.put("users", flow.server.get("users").replace("小李", "李先生"));
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.refresh_layout))).onRefresh();
        awaitName("李先生");

        // Signing out takes effect right after the click, while the list updates later.
        row(3).performClick();
        assertFalse(MainApplication.getInstance().getAccount().isLogined());
        awaitName("点击登录");
        assertEquals(3, list().getAdapter().getItemCount());

        // Signed out, the header opens sign-in on its animated panel; the code sign-in asks for the agreement first.
        row(0).findViewById(R.id.nameTv).performClick();
        LoginActivity login = flow.next(LoginActivity.class);
        assertTrue(login.findViewById(R.id.iv_bg) instanceof LottieAnimationView);
        login.findViewById(R.id.phoneLoginTv).performClick();
        Flow.idle();
        // The phone sign-in starts nothing until the agreement dialog is accepted.
        assertNull(Flow.nextIntent(QuickLoginActivity.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.yesTv).performClick();
        Flow.idle();
        // Accepting ticks the agreement box and replays the click, which then opens
        // QuickLoginActivity.
        assertTrue(((CheckBox) login.findViewById(R.id.login_agreement_check)).isChecked());
        assertNotNull(Flow.nextIntent(QuickLoginActivity.class));
    }

    @Test
    public void badgesFollowTheirRowsWhenTheServerReordersThem() throws Exception {
        flow.signIn("li@example.com", "Passw0rd123");
        await("the badges", () -> shown(row(2), R.id.redDot));
        JsonObject page = JsonParser.parseString(flow.server.get("mine_page")).getAsJsonObject();
        JsonArray wallet = page.getAsJsonObject("wallet").getAsJsonArray("list");
        // Moves the first wallet entry to the end and the first section entry to the end, so
        // coupon lands at wallet position 2 and invoice at row 1.
        wallet.add(wallet.remove(0));
        JsonArray section = page.getAsJsonArray("section");
        section.add(section.remove(0));
        flow.server.put("mine_page", page.toString());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.refresh_layout))).onRefresh();
        RecyclerView cells = row(0).findViewById(R.id.walletRv);
        await("the reordered rows", () -> "发票".equals(text(row(1), R.id.tvTitle)) && shown(row(1), R.id.redDot)
                && "优惠券".equals(text(cells.findViewHolderForAdapterPosition(2).itemView, R.id.tvTitle))
                && shown(cells.findViewHolderForAdapterPosition(2).itemView, R.id.redDotTv));
        // After settling, the old positions carry no badge, so badges follow badge_id and not the
        // position.
        Flow.settle();
        assertFalse(shown(row(2), R.id.redDot));
        assertFalse(shown(cells.findViewHolderForAdapterPosition(0).itemView, R.id.redDotTv));
    }

    /** Opens the customer-service list from the header and taps its row at position. */
    private void tapServiceRow(int position) {
        // All shown dialogs are scanned and the last showing CallListDialog wins, because the
        // dialogs of earlier taps stay recorded.
        row(0).findViewById(R.id.csBtn).performClick();
        Flow.idle();
        Dialog lines = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CallListDialog && d.isShowing()) {
                lines = d;
            }
        }
        assertNotNull(lines);
        RecyclerView rows = lines.findViewById(R.id.listRv);
        await("the lines", () -> rows.findViewHolderForAdapterPosition(position) != null);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Flow.idle();
    }

    private static void assertDialed(String number) {
        // Consumes the next started intent, so every dial must be checked in the order it
        // happened.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(number, dial.getData().toString());
    }

    @Test
    public void eachCustomerServiceLineDoesItsWork() {
        // The phone's dialer.
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        // Registers an activity for ACTION_DIAL with the tel scheme so the dial intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, dial);
        awaitName("点击登录");
        assertTrue(shown(row(0), R.id.csBtn));
        Flow.nextIntent(Void.class);

        tapServiceRow(0);
        // Row 0 is the online entry and opens its url in BrowserActivity.
        assertEquals(HOST + "/kf", Flow.nextIntent(BrowserActivity.class).getStringExtra("param_url"));

        tapServiceRow(1);
        // A tel url is dialed with ACTION_DIAL and the same URI.
        assertDialed("tel:4001234567");

        // The network call needs an account: the dialog offers sign-in or the hotline.
        tapServiceRow(2);
        Dialog needLogin = ShadowDialog.getLatestDialog();
        assertTrue(needLogin instanceof NetworkCallLoginDialog && needLogin.isShowing());
        needLogin.findViewById(R.id.loginTv).performClick();
        Flow.idle();
        assertNotNull(Flow.nextIntent(LoginActivity.class));
        assertFalse(needLogin.isShowing());

        tapServiceRow(3);
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy instanceof BusyDialog && busy.isShowing());
        // The title shows the number from the tel url without its scheme, and the content shows
        // busy_message.
        assertEquals("+861012345678", text(busy.getWindow().getDecorView(), R.id.titleTv));
        assertEquals("坐席繁忙", text(busy.getWindow().getDecorView(), R.id.contentTv));
        busy.findViewById(R.id.orderTv).performClick();
        Flow.idle();
        // orderTv opens the _bookCall url while the busy dialog stays up, so it is cancelled
        // before the next tap.
        assertEquals(HOST + "/kf/book", Flow.nextIntent(BrowserActivity.class).getStringExtra("param_url"));
        assertTrue(busy.isShowing());
        busy.cancel();
        Flow.idle();

        tapServiceRow(4);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof WarningDialog && warning.isShowing());
        assertEquals("仅受理投诉", text(warning.getWindow().getDecorView(), R.id.contentTv));
        // textTv1 continues to the row's own tel url.
        warning.findViewById(R.id.textTv1).performClick();
        Flow.idle();
        assertDialed("tel:4009999999");

        tapServiceRow(5);
        Dialog booked = ShadowDialog.getLatestDialog();
        assertTrue(booked instanceof BookCallDialog && booked.isShowing());
        // The callback row with is_ordered 1 opens BookCallDialog showing its order_tip.
        assertEquals("已预约，请等待回电", text(booked.getWindow().getDecorView(), R.id.contentTv));
    }
}
