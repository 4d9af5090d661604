/*
 * Starts the app and follows push from end to end. The token from MixPushManager must equal the
 * default client's token. The device report sent to push_devices must carry that token, the jpush
 * brand, the muid and an is_login of 0. A notification sent through PushCloud must appear in the
 * notification manager. When its content intent fires, its url must open in BrowserActivity with
 * isPush=true added. The click must then be reported to push_clicks with the push key from the
 * payload.
 */
package com.zentafen.m.feature.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calneno.common.util.MuidUtil;
import com.calneno.push.PushManager;
import com.zentafen.m.feature.browser.BrowserActivity;
import com.zentafen.m.feature.launch.LaunchFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushservice.PushCloud;

/** Push: registration and device report at start, and a tapped notification opening its link. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private LaunchFlow flow;

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void aTappedNotificationOpensItsLinkAndReportsTheClick() throws Exception {
        flow = new LaunchFlow(true);
        flow.startToHome();
        String token = MixPushManager.getInstance().getPushToken(flow.app);
        assertEquals(PushManager.getDefaultClient().getToken(flow.app), token);
        // Registration and the device report happen asynchronously, so the recorded request is
        // polled until the token appears in it.
        LaunchFlow.waitFor("no device report", () -> flow.server.get("push_devices").contains(token));
        String device = flow.server.get("push_devices");
        assertTrue(device, device.contains("\"mobile_brand\":\"jpush\"") && device.contains(MuidUtil.getMuid())
                && device.contains("\"is_login\":\"0\""));

        // The payload holds the page url and a click callback url. That callback's push_key value,
        // k1, must later show up as a JSON field in the click report.
        PushCloud.sendNotification(token, "订单", "车辆已备好", "{\"url\":\"https://m.example/order/1\","
                + "\"click_callback_url\":\"https://apreport.carrental.example/v2/report?push_key=k1&is_open=1\"}");
        // Settling gives the notification time to be posted before entry 0 is read.
        LaunchFlow.settle(100);
        NotificationManager manager = (NotificationManager) flow.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("车辆已备好", shadowOf(notification).getContentText().toString());
        notification.contentIntent.send();
        Intent page = flow.awaitStarted(BrowserActivity.class);
        // The url from the payload reaches the page with isPush=true added as a query parameter.
        assertEquals("https://m.example/order/1?isPush=true", page.getStringExtra("param_url"));
        LaunchFlow.waitFor("no click report", () -> flow.server.get("push_clicks").contains("\"push_key\":\"k1\""));
    }
}
