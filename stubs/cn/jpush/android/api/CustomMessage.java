/*
 * Stand-in for JPush's CustomMessage (see JPushInterface): a pass-through message.
 */
package cn.jpush.android.api;

public class CustomMessage {
    public String messageId;
    public String message;
    /** The JSON extras the sender attached. */
    public String extra;
}
