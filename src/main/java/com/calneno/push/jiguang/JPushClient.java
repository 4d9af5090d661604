/*
 * Runs the JPush SDK as the default channel: register applies the app's small icon if one is
 * given, then starts or resumes JPush. The SDK's events come back through JPushReceiver, not
 * through this class.
 */
package com.calneno.push.jiguang;

import android.app.Notification;
import android.content.Context;

import com.calneno.push.NotificationConfig;
import com.calneno.push.PushClient;
import com.calneno.push.PushManager;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

/**
 * The default channel, JPush. Its events arrive at {@link JPushReceiver}.
 */
public class JPushClient extends PushClient {

    @Override
    public PushType getType() {
        return PushType.JPUSH;
    }

    @Override
    public void register(Context context) {
        NotificationConfig config = PushManager.getNotificationConfig(getType());
        // With no config or a small icon of 0, JPush's default notification builder is left
        // unchanged.
        if (config != null && config.getSmallIcon() != 0) {
            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
            builder.statusBarDrawable = config.getSmallIcon();
            // DEFAULT_ALL turns on the platform's default sound, vibration and lights.
            builder.notificationDefaults = Notification.DEFAULT_ALL;
            JPushInterface.setDefaultPushNotificationBuilder(builder);
        }
        JPushInterface.init(context);
        // stop pauses JPush with stopPush, so registering again after a stop resumes delivery.
        if (JPushInterface.isPushStopped(context)) {
            JPushInterface.resumePush(context);
        }
    }

    @Override
    public void stop(Context context) {
        JPushInterface.stopPush(context);
    }

    @Override
    public String getToken(Context context) {
        return JPushInterface.getRegistrationID(context);
    }
}
