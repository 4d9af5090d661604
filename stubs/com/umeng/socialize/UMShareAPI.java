/*
 * Stand-in for com.umeng.socialize.UMShareAPI of the Umeng share SDK (com.umeng.umsdk:share-core),
 * which is not served. It tells whether a platform's app is installed, as the SDK does. Sign-in
 * (getPlatformInfo) plays the platform's app: with the app installed it answers the profile a
 * signed-in user gives, each value derived from this device, this app and the platform (the same
 * device always gets the same openid and unionid; tokens are new each time); without the app it
 * reports the SDK's error for a missing app (code 2008).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    /**
     * Umeng's error text for "the platform's app is not installed".
     */
    static final String NOT_INSTALLED = "2008 没有安装应用";

    private static UMShareAPI instance;

    private final Context context;

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    /**
     * True when the platform's app is installed on the device.
     */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return isAppInstalled(activity != null ? activity : context, platform);
    }

    /**
     * Signs in with the platform and fetches the user's profile: onStart, then (on the main thread,
     * as when the platform's app hands back) onComplete with openid, uid (the unionid),
     * accessToken, refreshToken, expiration (milliseconds), name and iconurl; onError when the
     * platform's app is missing.
     */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        Context from = activity != null ? activity : context;
        if (!isAppInstalled(from, platform)) {
            listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE, new Throwable(NOT_INSTALLED));
            return;
        }
        String device = deviceId(from);
        long now = System.currentTimeMillis();
        String openid = "o" + digest("openid|" + platform + "|" + from.getPackageName() + "|" + device).substring(0, 27);
        Map<String, String> profile = new HashMap<>();
        profile.put("openid", openid);
        profile.put("uid", "o" + digest("unionid|" + platform + "|" + device).substring(0, 27));
        profile.put("accessToken", digest("access|" + openid + "|" + now));
        profile.put("refreshToken", digest("refresh|" + openid + "|" + now));
        profile.put("expiration", String.valueOf(now + 7200 * 1000L));
        // Every platform, Sina included, gets a fixed prefix plus the openid's last four
        // characters as its name, and a fixed two-hour expiration, unlike the Umeng SDK, which
        // passes on the nickname and expiry that the platform returns.
        profile.put("name", "微信用户" + openid.substring(openid.length() - 4));
        profile.put("iconurl", "https://thirdwx.qlogo.example/mmopen/" + digest("icon|" + openid) + "/132");
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE, profile));
    }

    /** The device's id (ANDROID_ID), or its build fingerprint where it has none. */
    private static String deviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? Build.FINGERPRINT : id;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isAppInstalled(Context context, SHARE_MEDIA platform) {
        if (context == null || platform == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
