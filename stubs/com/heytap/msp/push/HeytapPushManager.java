/*
 * Stand-in for OPPO's HeyTap push SDK entry point, com.heytap.msp.push.HeytapPushManager (closed,
 * not on Maven Central). It keeps the calls the app's push wrapper makes: support check by device
 * brand, register (the registration id comes back through ICallBackResultService.onRegister on the
 * main thread, as with the real SDK), pause/resume and unregister. Registration goes to the push
 * service stand-in, pushservice.PushCloud; this stand-in has no delivery path of its own.
 */
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.Locale;

import pushservice.PushCloud;

public class HeytapPushManager {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context appContext;
    private static ICallBackResultService callback;

    /**
     * The debug flag is ignored here, whereas the SDK uses it to switch on its own logging.
     */
    public static void init(Context context, boolean debug) {
        appContext = context.getApplicationContext();
    }

    /** OPPO's push runs on OPPO, realme and OnePlus devices. */
    public static boolean isSupportPush(Context context) {
        String brand = (Build.BRAND + " " + Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        return brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus");
    }

    /**
     * This stub ignores appKey and appSecret and always reports code 0. The SDK sends the key and
     * secret to its service to authenticate the app.
     */
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService resultService) {
        appContext = context.getApplicationContext();
        callback = resultService;
        final String token = PushCloud.register(appContext, PushCloud.VENDOR_OPPO);
        MAIN.post(() -> {
            if (resultService != null) {
                resultService.onRegister(0, token);
            }
        });
    }

    public static String getRegisterID() {
        return appContext == null ? "" : PushCloud.getToken(appContext, PushCloud.VENDOR_OPPO);
    }

    public static void unRegister() {
        if (appContext == null) {
            return;
        }
        PushCloud.unregister(appContext, PushCloud.VENDOR_OPPO);
        final ICallBackResultService service = callback;
        MAIN.post(() -> {
            if (service != null) {
                service.onUnRegister(0);
            }
        });
    }

    public static void pausePush() {
        if (appContext != null && !TextUtils.isEmpty(getRegisterID())) {
            PushCloud.setStopped(appContext, PushCloud.VENDOR_OPPO, true);
        }
    }

    public static void resumePush() {
        if (appContext != null) {
            PushCloud.setStopped(appContext, PushCloud.VENDOR_OPPO, false);
        }
    }
}
