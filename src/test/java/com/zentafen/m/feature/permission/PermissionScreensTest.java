/*
 * Starts the app to the home screen with LaunchFlow, then checks two things. The first is the
 * permission settings page reached through the settingPermission link. The second is the
 * push-notification prompt. Permission and notification state are changed through Robolectric
 * shadows after startup, so the page and the prompt read the changed values. Each test builds its
 * own LaunchFlow, and tearDown closes it.
 */
package com.zentafen.m.feature.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calneno.common.util.SpUtil;
import com.velbelix.badgetab.BadgeTabView;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.R;
import com.zentafen.m.feature.browser.BrowserActivity;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.feature.launch.LaunchFlow;
import com.zentafen.m.view.dialog.NotifySwitchDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The permission settings page (zzczijia://native.to/settingPermission) and the push prompt. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    private LaunchFlow flow;

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void theSettingsLinkShowsEachPermissionsStateAndWhereToChangeIt() throws Exception {
        flow = new LaunchFlow(true);
        HomeActivity home = flow.startToHome();
        // Only coarse location is granted and notifications are turned off. So the notification
        // and phone rows must offer to go to settings, and the location row must read as already
        // on.
        shadowOf(flow.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((NotificationManager) flow.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        UrlRouter.openUrl(home, "zzczijia://native.to/settingPermission");
        PermissionSettingsActivity page = flow.start(PermissionSettingsActivity.class,
                flow.awaitStarted(PermissionSettingsActivity.class));
        RecyclerView list = page.findViewById(R.id.common_permission_list);
        // The list has six rows. Only the first three are checked for state; the last row is
        // tapped as a link further down.
        assertEquals(6, list.getAdapter().getItemCount());
        // Settling lets the adapter bind its view holders, so findViewHolderForAdapterPosition
        // returns them instead of null.
        LaunchFlow.settle(50);
        String[] names = {"notification", "phone", "location"};
        String[] states = {"去设置", "去设置", "已开启"};
        for (int i = 0; i < states.length; i++) {
            TextView state = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.common_permission_state);
            assertEquals(names[i], states[i], state.getText().toString());
        }
        // The notification row opens the app's notification settings.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent settings = shadowOf(flow.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The location row opens the application details screen, with the data URI
        // package:com.zentafen.m.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        settings = shadowOf(flow.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zentafen.m", settings.getDataString());

        // Row 5 may not have a view holder yet, so the list is scrolled and settled before the
        // lookup. Tapping that row opens BrowserActivity with a URL containing privacy.
        list.scrollToPosition(5);
        LaunchFlow.settle(50);
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertTrue(flow.awaitStarted(BrowserActivity.class).getStringExtra("param_url").contains("privacy"));
    }

    @Test
    public void pushPromptShowsOnceWhileNotificationsAreOffAndThenOpensTheAccountTab() throws Exception {
        flow = new LaunchFlow(true);
        HomeActivity home = flow.startToHome();
        // While notifications are on, the prompt is refused both before and after app_activate is
        // set. It shows only once app_activate is set and notifications are off. The call made
        // while it is showing returns false again.
        assertFalse(NotifySwitchDialog.showNotifySwitchDialog(home));
        SpUtil.putBoolean("app_activate", true);
        assertFalse(NotifySwitchDialog.showNotifySwitchDialog(home));
        NotificationManager manager = (NotificationManager) flow.app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        assertTrue(NotifySwitchDialog.showNotifySwitchDialog(home));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertFalse(NotifySwitchDialog.showNotifySwitchDialog(home));

        // The account tab must start unchecked, so the final assertion proves that the prompt's
        // button switched tabs.
        BadgeTabView account = BottomTabManager.findTabViewById("account");
        assertFalse(account.isChecked());
        // The open button must do three things: close the prompt, open the notification settings,
        // and check the account tab.
        prompt.findViewById(R.id.btn_open).performClick();
        LaunchFlow.settle(50);
        assertFalse(prompt.isShowing());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(flow.app).getNextStartedActivity().getAction());
        assertTrue(account.isChecked());
    }
}
