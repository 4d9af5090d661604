/*
 * Stand-in for JPush's BasicPushNotificationBuilder (see JPushInterface): how the SDK draws the
 * notifications it posts.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

    /** Small (status bar) icon; 0 uses the app icon. */
    public int statusBarDrawable;
    /** Notification defaults (sound, vibration, lights). */
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
