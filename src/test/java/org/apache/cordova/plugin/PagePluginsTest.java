/*
 * Tests the small plug-ins through a page opened in BrowserActivity. Each test opens its own Page
 * against the local backend and calls a plug-in with exec or execNoCallback. It then checks the
 * result two ways: the effect in Robolectric's shadows (toasts, clipboard, started intents,
 * dialogs, views) and the messages decoded for the call's callback id. After each test, the opened
 * activities are destroyed and the server is stopped.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentafen.m.R;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.view.dialog.TextAlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import server.BackendServer;

/**
 * The small plug-ins, called by a page in BrowserActivity through Cordova's bridge: toast,
 * clipboard, system settings and market, the custom dialog and the rent-car title bar.
 */
@RunWith(RobolectricTestRunner.class)
public class PagePluginsTest {
    private static final String URL = "https://m.example.com/w/order.html";
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // NetworkConfig is set before any page is opened, so the browser's requests reach this
        // server.
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // Activities are destroyed first, so their plug-ins leave EventBus before the next test
        // and before the server goes away.
        Page.closeAll();
        server.stop();
    }

    @Test
    public void toastShowsThePageTextAndAnswers() throws Exception {
        Page page = Page.open(URL);
        // exec idles after the call, so the toast can be checked on the very next line.
        String id = page.exec("ToastPlugin", "base_toast", "已保存", Toast.LENGTH_LONG);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals("finish", page.answer(id).getString("data"));
        // keep false means this single answer ends the callback.
        assertFalse(page.last(id).keep);
    }

    @Test
    public void badArgumentsAnswerWithCordovasJsonErrorAndDoNothing() throws Exception {
        Page page = Page.open(URL);
        // A string where a duration number is taken, and a string where a boolean is taken, both
        // fail argument parsing.
        String toast = page.exec("ToastPlugin", "base_toast", "x", "long");
        String dialog = page.exec("CustomDialogPlugin", "base_customDialog", "yes");
        for (String id : Arrays.asList(toast, dialog)) {
            assertFalse(page.last(id).ok);
            // Both calls fail with status 8 instead of acting, as the null checks below confirm.
            assertEquals(8 /* PluginResult.Status.JSON_EXCEPTION */, page.last(id).status);
        }
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        String unknown = page.exec("ClipboardPlugin", "clear");
        // An action the plug-in does not know fails with status 7.
        assertEquals(7 /* INVALID_ACTION */, page.last(unknown).status);
    }

    @Test
    public void clipboardSetThenGet() throws Exception {
        Page page = Page.open(URL);
        // A null argument is sent as JSON null in the argument array.
        String set = page.exec("ClipboardPlugin", "setNativeClipboard", "ZX-2024-88", "单号已复制", null);
        ClipboardManager cm = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ZX-2024-88", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("单号已复制", ShadowToast.getTextOfLatestToast());
        // status 0 in the answer's data marks success; the market calls below use -1 for refusal.
        assertEquals(0, page.answer(set).getInt("status"));
        String get = page.exec("ClipboardPlugin", "getNativeClipboard");
        assertEquals("ZX-2024-88", page.answer(get).getString("data"));
    }

    @Test
    public void openAppSettingAndMarket() throws Exception {
        Page page = Page.open(URL);
        ShadowActivity activity = shadowOf(page.activity);
        page.exec("GoAppPlugin", "base_openAppSetting", "home");
        // Intents started for result are consumed one by one in order, so each call's intent is
        // read right after the call.
        ShadowActivity.IntentForResult home = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, home.intent.getAction());
        assertEquals(10000, home.requestCode);
        String details = page.exec("GoAppPlugin", "base_openAppSetting", "");
        Intent app = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        // An empty target opens this app's details page, whose uri carries the package name.
        assertEquals("package:com.zentafen.m", app.getDataString());
        assertEquals(0, page.answer(details).getInt("status"));
        // With notifications turned off, the notification target must end in a request for
        // POST_NOTIFICATIONS.
        shadowOf(page.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        page.exec("GoAppPlugin", "base_openAppSetting", "notification");
        // The permission request is read only after posted work has run.
        Page.idle();
        assertTrue(Arrays.asList(activity.getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        assertEquals(-1, page.answer(page.exec("GoAppPlugin", "openAppMarket", "")).getInt("status"));
        // Both an empty package and a package that no installed app can show are refused with -1.
        assertEquals(-1, page.answer(page.exec("GoAppPlugin", "openAppMarket", "com.tencent.mm")).getInt("status"));
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mm"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Makes the package manager resolve the market uri, so the plug-in now finds a handler and
        // opens it.
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(market, store);
        String opened = page.exec("GoAppPlugin", "openAppMarket", "com.tencent.mm");
        assertEquals(0, page.answer(opened).getInt("status"));
        // Only the uri is compared; the started intent's other fields are not checked.
        assertEquals(market.getData(), activity.getNextStartedActivity().getData());
    }

    @Test
    public void customDialogShowsClicksAndDismisses() throws Exception {
        Page page = Page.open(URL);
        String id = page.exec("CustomDialogPlugin", "base_customDialog", true, 0, false,
                "{\"text\":\"取消订单\"}", "{\"text\":\"确定取消该订单吗？\"}",
                "[{\"text\":\"确定\"},{\"text\":\"再想想\"}]");
        TextAlertDialog dialog = (TextAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("取消订单", dialog.getTitleView().getText().toString());
        assertEquals("确定取消该订单吗？", dialog.getMessageView().getText().toString());
        // The second entry of the buttons array becomes the negative button.
        assertEquals("再想想", dialog.getNegativeButton().getText().toString());
        dialog.getNegativeButton().performClick();
        // The click's message carries the button's position, 1 for the second button, and keep
        // stays set for further clicks.
        JSONObject click = new JSONObject(page.last(id).payload);
        assertEquals(1, click.getInt("index"));
        assertTrue(page.last(id).keep);
        page.exec("CustomDialogPlugin", "base_customDialog", false);
        assertFalse(dialog.isShowing());

        // a call without callbacks: the click reaches the page as a DOM event
        page.execNoCallback("CustomDialogPlugin", "base_customDialog", true, 0, true, null,
                "{\"text\":\"网络异常\"}", "[{\"text\":\"知道了\"}]");
        assertTrue(dialog.isShowing());
        dialog.getPositiveButton().performClick();
        assertTrue(page.lastScript().contains("app:DialogButtonsClick"));
        // The escaped quotes show the click data is embedded as a string inside that script.
        assertTrue(page.lastScript().contains("\\\"index\\\":0"));
    }

    @Test
    public void customDialogWaitsWhileThePageIsCovered() throws Exception {
        Page page = Page.open(URL);
        // Pausing first means the dialog is held back until the activity resumes and the looper
        // runs.
        page.controller.pause();
        page.exec("CustomDialogPlugin", "base_customDialog", true, 0, true, null, "{\"text\":\"稍后\"}", null);
        assertNull(ShadowDialog.getLatestDialog());
        page.controller.resume();
        Page.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rentCarTitleBarFillsAndClicks() throws Exception {
        Page page = Page.open(URL);
        // The five strings are the pick-up place, return place, the two times and the day count,
        // in that order.
        String id = page.exec("CarListPageTitlePlugin", "carlistpagetitle",
                "北京首都机场", "上海虹桥", "05-01 10:00", "05-03 10:00", "2天");
        ViewGroup bar = page.activity.findViewById(R.id.view_topabar_rent_car);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("上海虹桥", ((TextView) bar.findViewById(R.id.tv_topbar_rent_car_return_location)).getText().toString());
        assertEquals("2天", ((TextView) bar.findViewById(R.id.tv_topbar_rent_car_days)).getText().toString());
        // While the rent-car bar is shown, the normal title layout is hidden.
        assertEquals(View.GONE, page.activity.findViewById(R.id.titleLayout).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.iv_topbar_rent_car_pickup_arrow).getVisibility());
        bar.performClick();
        // With a callback, a bar click answers "{}" and keeps the callback for later clicks.
        assertEquals("{}", page.last(id).payload);
        assertTrue(page.last(id).keep);

        // without a callback or script the bar is not clickable: no arrows, and a click sends nothing
        page.execNoCallback("CarListPageTitlePlugin", "carlistpagetitle", "北京", "北京", "05-01", "05-02", "1天");
        assertEquals(View.GONE, bar.findViewById(R.id.iv_topbar_rent_car_pickup_arrow).getVisibility());
        // The count is taken before the click, so any message the click sends would show as a
        // difference.
        int before = page.results(id).size();
        bar.performClick();
        assertEquals(before, page.results(id).size());
    }

    @Test
    public void rentCarSettingAlertOpensThePickupDialogOrRefusesBadJson() throws Exception {
        Page page = Page.open(URL);
        String bad = page.exec("CarListPageTitlePlugin", "crcRentCarSettingAlert", "{not json");
        // Text that is not JSON is refused with status -1 and no popup.
        assertEquals(-1, page.answer(bad).getInt("status"));
        page.exec("CarListPageTitlePlugin", "crcRentCarSettingAlert",
                "{\"pickUpCityName\":\"北京\",\"dropOffCityName\":\"北京\",\"diffPlace\":\"0\"}");
        // The popup is shown by posted work, so the looper runs before the popup is looked up.
        Page.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
    }
}
