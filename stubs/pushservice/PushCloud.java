/*
 * Stand-in for the push vendors' cloud that the push SDKs talk to (JPush/JiGuang, OPPO HeyTap
 * push, Meizu push). The real services are closed, need the vendor's servers and a registered
 * app, and their SDKs are not on Maven Central. This one keeps what the app relies on: a device
 * registers with a vendor and gets a registration id (kept on the device, so it survives a
 * restart, as the real ids do); a stopped registration gets nothing; and a sender (a test, or
 * whatever plays the app's push backend) delivers a notification or a pass-through message to a
 * registration id, which reaches the SDK on the device that holds that id. Ids look like
 * "<vendor>_<32 hex>".
 *
 * Delivery goes through the vendor SDK stand-in that registered a {@link Delivery} for its vendor
 * (the JPush stand-in does; the OPPO and Meizu stand-ins only register and report ids).
 */
package pushservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class PushCloud {

    public static final String VENDOR_JPUSH = "jpush";
    public static final String VENDOR_OPPO = "oppo";
    public static final String VENDOR_MEIZU = "meizu";

    private static final String PREFS = "push_cloud_standin";
    private static final String KEY_TOKEN = "token_";
    private static final String KEY_STOPPED = "stopped_";

    /** How a vendor's SDK on the device receives what the cloud sends. */
    public interface Delivery {
        void onNotification(Context context, int msgId, String title, String content, String extras);

        void onMessage(Context context, int msgId, String message, String extras);
    }

    private static final Map<String, Delivery> DELIVERIES = new HashMap<>();
    /** Registration id to the application context that holds it. */
    private static final Map<String, Context> DEVICES = new HashMap<>();
    private static final AtomicInteger MSG_IDS = new AtomicInteger(1000);

    private PushCloud() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Registers this app with the vendor and returns its registration id; the same id as before
     * when it registered earlier. Registering also resumes a stopped registration.
     */
    public static synchronized String register(Context context, String vendor) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN + vendor, null);
        if (TextUtils.isEmpty(token)) {
            token = vendor + "_" + UUID.randomUUID().toString().replace("-", "");
        }
        prefs.edit().putString(KEY_TOKEN + vendor, token).putBoolean(KEY_STOPPED + vendor, false).apply();
        DEVICES.put(token, context.getApplicationContext());
        return token;
    }

    /** The registration id, or "" when this app never registered with the vendor. */
    public static synchronized String getToken(Context context, String vendor) {
        String token = prefs(context).getString(KEY_TOKEN + vendor, "");
        if (!TextUtils.isEmpty(token)) {
            DEVICES.put(token, context.getApplicationContext());
        }
        return token;
    }

    /** Drops the registration: the id is gone and a later register gives a new one. */
    public static synchronized void unregister(Context context, String vendor) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN + vendor, null);
        if (token != null) {
            DEVICES.remove(token);
        }
        prefs.edit().remove(KEY_TOKEN + vendor).remove(KEY_STOPPED + vendor).apply();
    }

    /** A stopped registration keeps its id but receives nothing. */
    public static synchronized void setStopped(Context context, String vendor, boolean stopped) {
        prefs(context).edit().putBoolean(KEY_STOPPED + vendor, stopped).apply();
    }

    public static synchronized boolean isStopped(Context context, String vendor) {
        return prefs(context).getBoolean(KEY_STOPPED + vendor, false);
    }

    /** Called by a vendor SDK stand-in to receive what is sent to its ids. */
    public static synchronized void setDelivery(String vendor, Delivery delivery) {
        DELIVERIES.put(vendor, delivery);
    }

    /**
     * Sends a notification to a registration id. extras is the JSON the app gets on arrival and
     * on click. Returns the message id, or -1 when the id is unknown, stopped, or its vendor has
     * no delivery path here.
     */
    public static int sendNotification(String token, String title, String content, String extras) {
        Target target = resolve(token);
        if (target == null) {
            return -1;
        }
        int msgId = MSG_IDS.incrementAndGet();
        target.delivery.onNotification(target.context, msgId, title, content, extras);
        return msgId;
    }

    /** Sends a pass-through message (shown by nobody but the app). Same results as above. */
    public static int sendMessage(String token, String message, String extras) {
        Target target = resolve(token);
        if (target == null) {
            return -1;
        }
        int msgId = MSG_IDS.incrementAndGet();
        target.delivery.onMessage(target.context, msgId, message, extras);
        return msgId;
    }

    private static synchronized Target resolve(String token) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        Context context = DEVICES.get(token);
        int cut = token.indexOf('_');
        if (context == null || cut <= 0) {
            return null;
        }
        String vendor = token.substring(0, cut);
        if (!token.equals(getToken(context, vendor)) || isStopped(context, vendor)) {
            return null;
        }
        Delivery delivery = DELIVERIES.get(vendor);
        if (delivery == null) {
            return null;
        }
        return new Target(context, delivery);
    }

    private static final class Target {
        final Context context;
        final Delivery delivery;

        Target(Context context, Delivery delivery) {
            this.context = context;
            this.delivery = delivery;
        }
    }
}
