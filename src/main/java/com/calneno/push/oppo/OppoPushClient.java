/*
 * Registers with HeyTap push using the key and secret from the manifest, and forwards the SDK's
 * registration id to PushManager. PushManager calls isSupported before any brand check to decide
 * whether this channel is used.
 */
package com.calneno.push.oppo;

import android.content.Context;

import com.calneno.push.PushClient;
import com.calneno.push.PushManager;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * OPPO's own channel (HeyTap push), on OPPO, realme and OnePlus phones. The app key and secret
 * come from the manifest meta-data OPPO_APPKEY and OPPO_APPSECRET.
 */
public class OppoPushClient extends PushClient {

    public static boolean isSupported(Context context) {
        return HeytapPushManager.isSupportPush(context);
    }

    @Override
    public PushType getType() {
        return PushType.OPPO;
    }

    @Override
    public void register(Context context) {
        final Context app = context.getApplicationContext();
        // The SDK is initialised before register on every call, since PushManager can register
        // again after a stop.
        HeytapPushManager.init(app, false);
        HeytapPushManager.register(app, getMetaData(app, "OPPO_APPKEY"), getMetaData(app, "OPPO_APPSECRET"),
                new ICallBackResultService() {
                    @Override
                    public void onRegister(int code, String registerId) {
                        // Only code 0 reports an id; any other code produces no result at all.
                        if (code == 0) {
                            PushManager.onRegisterResult(getType(), app, registerId);
                        }
                    }

                    // The unregister callback is left empty, so its result is dropped.
                    @Override
                    public void onUnRegister(int code) {
                    }

                    // Push status replies are ignored.
                    @Override
                    public void onGetPushStatus(int code, int status) {
                    }

                    // Notification status replies are ignored.
                    @Override
                    public void onGetNotificationStatus(int code, int status) {
                    }

                    // Push time results are ignored.
                    @Override
                    public void onSetPushTime(int code, String result) {
                    }

                    // SDK errors are dropped, so a failed registration is noticed only as a
                    // missing registration result.
                    @Override
                    public void onError(int code, String message) {
                    }
                });
    }

    @Override
    public void stop(Context context) {
        // Stopping only pauses push through the SDK; the channel stays registered.
        HeytapPushManager.pausePush();
    }

    @Override
    public String getToken(Context context) {
        // The id comes from the SDK, and the context argument is not used.
        return HeytapPushManager.getRegisterID();
    }
}
