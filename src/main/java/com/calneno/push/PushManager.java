/*
 * Picks and runs the push channels, and acts as the single relay for their events. init creates at
 * most one vendor client and turns JPush on or off; every channel calls back into the static on*
 * methods, which forward to the one PushCallback. Clients, callback and config are static and
 * shared across the process. setCallback should run before init, because registering without a
 * callback skips creating notification channels, and events that arrive with no callback are
 * dropped.
 */
package com.calneno.push;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.calneno.push.jiguang.JPushClient;
import com.calneno.push.meizu.MeizuPushClient;
import com.calneno.push.oppo.OppoPushClient;

import java.util.Locale;

/**
 * Mixed push: the phone maker's own channel where there is one (OPPO, Meizu), plus the default
 * channel (JPush) when the config switches it on. Events of all channels go to one
 * {@link PushCallback}.
 */
public final class PushManager {

    public interface PushCallback {
        void onNotificationMessageArrived(PushClient.PushType pushType, Context context, String value);

        /** A pass-through message; value is its text. */
        void onMessageArrived(PushClient.PushType pushType, Context context, String value);

        /** value is the JSON extras the sender attached. */
        void onNotificationMessageClicked(PushClient.PushType pushType, Context context, String value);

        /** Called before a channel registers, so the app can create its notification channels. */
        void createNotificationChannels(PushClient.PushType pushType, Context context);

        /**
         * May return null; JPushClient then keeps the SDK's default notification look.
         */
        NotificationConfig getNotificationConfig(PushClient.PushType pushType);

        /** value is the channel's registration id. */
        void onReceiveRegisterResult(PushClient.PushType pushType, Context context, String value);
    }

    private static PushCallback callback;
    /**
     * Created once on the first init and cleared only by stop, so later init calls never register
     * it again.
     */
    private static PushClient vendorClient;
    private static PushClient defaultClient;

    private PushManager() {
    }

    public static void setCallback(PushCallback pushCallback) {
        callback = pushCallback;
    }

    public static synchronized void init(Context context, PushConfig config) {
        // The application context is used when there is one, so clients do not hold on to an
        // Activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (vendorClient == null) {
            vendorClient = createVendorClient(app);
            if (vendorClient != null) {
                register(app, vendorClient);
            }
        }
        // A null config or an enabled switch keeps JPush on. Switching it off stops and drops
        // JPush, and switching it back on creates and registers a new client.
        if (config == null || config.isSwitchEnabled()) {
            if (defaultClient == null) {
                defaultClient = new JPushClient();
                register(app, defaultClient);
            }
        } else if (defaultClient != null) {
            defaultClient.stop(app);
            defaultClient = null;
        }
    }

    private static void register(Context context, PushClient client) {
        if (callback != null) {
            // Notification channels are created before the SDK registers and can post
            // notifications.
            callback.createNotificationChannels(client.getType(), context);
        }
        client.register(context);
    }

    private static PushClient createVendorClient(Context context) {
        // For example, brand "Meizu" and maker "meizu" give "meizu meizu".
        String maker = (Build.BRAND + " " + Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        // OPPO is checked first, by asking its SDK whether push is supported rather than by the
        // brand string.
        if (OppoPushClient.isSupported(context)) {
            return new OppoPushClient();
        }
        if (maker.contains("meizu")) {
            return new MeizuPushClient();
        }
        return null;
    }

    /** The phone maker's channel, or null on other phones. */
    public static PushClient getVendorClient() {
        return vendorClient;
    }

    /** The JPush channel, or null while it is switched off. */
    public static PushClient getDefaultClient() {
        return defaultClient;
    }

    /**
     * Stops and clears both channels, so a later init creates and registers fresh clients.
     */
    public static synchronized void stop(Context context) {
        if (vendorClient != null) {
            vendorClient.stop(context);
            vendorClient = null;
        }
        if (defaultClient != null) {
            defaultClient.stop(context);
            defaultClient = null;
        }
    }

    /** Whether the user allows this app's notifications. */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /* ------------------------------------------------------------------ from the channels */

    public static NotificationConfig getNotificationConfig(PushClient.PushType type) {
        // Null when no callback is set.
        return callback == null ? null : callback.getNotificationConfig(type);
    }

    public static void onRegisterResult(PushClient.PushType type, Context context, String token) {
        if (callback != null) {
            callback.onReceiveRegisterResult(type, context, token);
        }
    }

    public static void onNotificationArrived(PushClient.PushType type, Context context, String extras) {
        if (callback != null) {
            callback.onNotificationMessageArrived(type, context, extras);
        }
    }

    public static void onNotificationClicked(PushClient.PushType type, Context context, String extras) {
        if (callback != null) {
            callback.onNotificationMessageClicked(type, context, extras);
        }
    }

    public static void onMessageArrived(PushClient.PushType type, Context context, String message) {
        if (callback != null) {
            callback.onMessageArrived(type, context, message);
        }
    }
}
