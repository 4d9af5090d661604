/*
 * Builds the shared request parameters from build, device and account state, and computes the
 * signature that ServerApi adds under _sign once all other parameters are in place. The signature
 * covers every parameter present when sign is called, so adding or changing one afterwards makes
 * it stale.
 */
package com.zentafen.m.network;

import android.os.Build;

import androidx.collection.ArrayMap;

import com.zentafen.m.common.MainApplication;
import com.zentafen.m.model.Account;
import com.zentafen.app.util.ChannelUtil;
import com.app.common.util.BuildInfo;
import com.calneno.common.util.MuidUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * The parameters every request to the app's server carries, and their signature: the MD5 (lower
 * case hex) of the parameters sorted by name, written "k1=v1&k2=v2", followed by "&key=" and the
 * app key. "_sign" itself and null values are left out. The server recomputes it the same way.
 */
public class RequestSigner {

    public static final String SIGN_PARAM = "_sign";
    private static final String APP_KEY = "zentafen-android";

    /**
     * platform, app_version, sys_version, channel, muid and _t (seconds); with withAccount also
     * the logged-in user's user_id and token.
     */
    public static ArrayMap<String, String> getCommonParams(boolean withAccount) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("platform", "android");
        params.put("app_version", BuildInfo.getAppVersionName());
        params.put("sys_version", Build.VERSION.RELEASE);
        params.put("channel", ChannelUtil.getChannel());
        params.put("muid", MuidUtil.getMuid());
        // Seconds, not milliseconds: 12345678 ms gives "12345".
        params.put("_t", String.valueOf(System.currentTimeMillis() / 1000L));
        if (withAccount) {
            Account account = MainApplication.getInstance().getAccount();
            // When not logged in, user_id and token are absent even though withAccount was asked
            // for.
            if (account.isLogined()) {
                params.put("user_id", account.getUserId());
                params.put("token", account.getSsoToken());
            }
        }
        return params;
    }

    public static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts keys in plain String order, so {b=2, a=1, _sign=x} is written "a=1&b=2&"
        // and then the key part.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (SIGN_PARAM.equals(e.getKey()) || e.getValue() == null) {
                continue;
            }
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        sb.append("key=").append(APP_KEY);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff makes each byte non-negative and %02x pads it, so the 16
                // digest bytes always give 32 lower-case hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // getInstance declares a checked exception; it is rethrown unchecked so callers need
            // no try.
            throw new IllegalStateException(e);
        }
    }
}
