/*
 * Stand-in for the JPush (JiGuang) Android SDK's entry point, cn.jpush.android.api.JPushInterface
 * (the real SDK is closed and not on Maven Central). It keeps the calls the app's push wrapper
 * makes: init registers with the push service stand-in (pushservice.PushCloud) and reports the
 * registration id to the app's JPushMessageReceiver, as the real SDK does a moment after init;
 * stopPush/resumePush; getRegistrationID. What the service sends arrives as the real SDK delivers
 * it: a notification is posted with the default notification builder's icon and reported as
 * arrived, its click is reported as opened, and a pass-through message is reported as a message,
 * each as a broadcast to the app's receiver (action RECEIVER_MESSAGE, declared in the manifest).
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import pushservice.PushCloud;

public class JPushInterface {

    public static final String ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";

    /** Extras of the broadcasts to the app's receiver. */
    public static final String EXTRA_TYPE = "cn.jpush.android.TYPE";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_ARRIVED = "arrived";
    public static final String TYPE_OPENED = "opened";
    public static final String TYPE_MESSAGE = "message";

    private static final String CHANNEL_ID = "JPush";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean debugMode;
    private static BasicPushNotificationBuilder defaultBuilder;

    /**
     * Only stores the flag, and nothing in this stub reads it, unlike the real SDK, where debug
     * mode turns on the SDK's own debug logging.
     */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Registers with the push service; the registration id reaches the receiver's onRegister
     * after this call returns.
     */
    public static void init(Context context) {
        final Context app = context.getApplicationContext();
        PushCloud.setDelivery(PushCloud.VENDOR_JPUSH, new ServiceDelivery());
        final String token = PushCloud.register(app, PushCloud.VENDOR_JPUSH);
        MAIN.post(() -> app.sendBroadcast(receiverIntent(app, TYPE_REGISTER)
                .putExtra(EXTRA_REGISTRATION_ID, token)));
    }

    /** "" until init has registered. */
    public static String getRegistrationID(Context context) {
        return PushCloud.getToken(context, PushCloud.VENDOR_JPUSH);
    }

    public static void stopPush(Context context) {
        PushCloud.setStopped(context, PushCloud.VENDOR_JPUSH, true);
    }

    public static void resumePush(Context context) {
        PushCloud.setStopped(context, PushCloud.VENDOR_JPUSH, false);
    }

    public static boolean isPushStopped(Context context) {
        return PushCloud.isStopped(context, PushCloud.VENDOR_JPUSH);
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        defaultBuilder = builder;
    }

    private static Intent receiverIntent(Context context, String type) {
        return new Intent(ACTION_RECEIVER_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_TYPE, type);
    }

    private static final class ServiceDelivery implements PushCloud.Delivery {

        @Override
        public void onNotification(Context context, int msgId, String title, String content, String extras) {
            MAIN.post(() -> {
                postNotification(context, msgId, title, content, extras);
                context.sendBroadcast(receiverIntent(context, TYPE_ARRIVED)
                        .putExtra(EXTRA_MSG_ID, msgId)
                        .putExtra(EXTRA_NOTIFICATION_TITLE, title)
                        .putExtra(EXTRA_ALERT, content)
                        .putExtra(EXTRA_EXTRA, extras));
            });
        }

        @Override
        public void onMessage(Context context, int msgId, String message, String extras) {
            MAIN.post(() -> context.sendBroadcast(receiverIntent(context, TYPE_MESSAGE)
                    .putExtra(EXTRA_MSG_ID, msgId)
                    .putExtra(EXTRA_MESSAGE, message)
                    .putExtra(EXTRA_EXTRA, extras)));
        }

        private void postNotification(Context context, int msgId, String title, String content, String extras) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "JPush",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent opened = receiverIntent(context, TYPE_OPENED)
                    .putExtra(EXTRA_MSG_ID, msgId)
                    .putExtra(EXTRA_NOTIFICATION_TITLE, title)
                    .putExtra(EXTRA_ALERT, content)
                    .putExtra(EXTRA_EXTRA, extras);
            PendingIntent click = PendingIntent.getBroadcast(context, msgId, opened,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int icon = defaultBuilder != null && defaultBuilder.statusBarDrawable != 0
                    ? defaultBuilder.statusBarDrawable : context.getApplicationInfo().icon;
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
            builder.setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(click)
                    .setAutoCancel(true);
            if (defaultBuilder != null) {
                builder.setDefaults(defaultBuilder.notificationDefaults);
            }
            manager.notify(msgId, builder.build());
        }
    }
}
