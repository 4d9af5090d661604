/*
 * Stand-in for JPush's NotificationMessage (see JPushInterface): a notification the SDK posted.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId;
    public int notificationId;
    public String notificationTitle;
    public String notificationContent;
    /** The JSON extras the sender attached. */
    public String notificationExtras;
}
