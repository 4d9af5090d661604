/*
 * Registers with Meizu's push SDK using the app id and key from the manifest, and stops with the
 * same pair.
 */
package com.calneno.push.meizu;

import android.content.Context;
import android.text.TextUtils;

import com.calneno.push.PushClient;
import com.calneno.push.PushManager;

/**
 * Meizu's own channel. The app id and key come from the manifest meta-data MEIZU_APPID and
 * MEIZU_APPKEY.
 */
public class MeizuPushClient extends PushClient {

    @Override
    public PushType getType() {
        return PushType.MEIZU;
    }

    @Override
    public void register(Context context) {
        Context app = context.getApplicationContext();
        com.meizu.cloud.pushsdk.PushManager.register(app, getMetaData(app, "MEIZU_APPID"), getMetaData(app, "MEIZU_APPKEY"));
        // The push id is read right after register and reported only when it is not empty. An id
        // that arrives later is not reported by this class.
        String pushId = getToken(app);
        if (!TextUtils.isEmpty(pushId)) {
            PushManager.onRegisterResult(getType(), app, pushId);
        }
    }

    @Override
    public void stop(Context context) {
        Context app = context.getApplicationContext();
        // Unregisters with the same id and key that register used.
        com.meizu.cloud.pushsdk.PushManager.unRegister(app, getMetaData(app, "MEIZU_APPID"), getMetaData(app, "MEIZU_APPKEY"));
    }

    @Override
    public String getToken(Context context) {
        return com.meizu.cloud.pushsdk.PushManager.getPushId(context);
    }
}
