/*
 * Stand-in for Meizu's push SDK entry point, com.meizu.cloud.pushsdk.PushManager (closed, not on
 * Maven Central). It keeps the calls the app's push wrapper makes: register, the push id, and
 * unregister, against the push service stand-in pushservice.PushCloud; this stand-in has no
 * delivery path of its own.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;

import pushservice.PushCloud;

public class PushManager {

    /**
     * appId and appKey are ignored in this stub, whereas the SDK registers the app with them.
     */
    public static void register(Context context, String appId, String appKey) {
        PushCloud.register(context.getApplicationContext(), PushCloud.VENDOR_MEIZU);
    }

    /** "" until registered. */
    public static String getPushId(Context context) {
        return PushCloud.getToken(context, PushCloud.VENDOR_MEIZU);
    }

    public static void unRegister(Context context, String appId, String appKey) {
        PushCloud.unregister(context, PushCloud.VENDOR_MEIZU);
    }
}
