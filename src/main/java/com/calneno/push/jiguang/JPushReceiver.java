/*
 * Maps JPush's callbacks to PushManager's relay methods, tagging each with the JPush type. The
 * receiver must be declared in the manifest for JPush to reach it.
 */
package com.calneno.push.jiguang;

import android.content.Context;

import com.calneno.push.PushClient;
import com.calneno.push.PushManager;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * Receives JPush's events (declared in the manifest) and hands them to {@link PushManager}.
 */
public class JPushReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        PushManager.onRegisterResult(PushClient.PushType.JPUSH, context, registrationId);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        // The notification's extras string is passed on unparsed, both when the notification
        // arrives and when it is opened.
        PushManager.onNotificationArrived(PushClient.PushType.JPUSH, context, message.notificationExtras);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        PushManager.onNotificationClicked(PushClient.PushType.JPUSH, context, message.notificationExtras);
    }

    @Override
    public void onMessage(Context context, CustomMessage message) {
        // For a pass-through message, only its text is forwarded; the other fields of the message
        // are dropped.
        PushManager.onMessageArrived(PushClient.PushType.JPUSH, context, message.message);
    }
}
