/*
 * Lazily creates a random install id, keeps it in SpUtil's preferences and caches it in memory, so
 * the preferences are read once per process.
 */
package com.calneno.common.util;

import android.text.TextUtils;

import java.util.UUID;

/**
 * The app install's id: made once at random and kept in the preferences.
 */
public final class MuidUtil {

    private static final String KEY_MUID = "key_muid";
    private static String sMuid;

    private MuidUtil() {
    }

    public static synchronized String getMuid() {
        // Once set, the cached value is returned without touching the preferences; synchronized so
        // two first calls cannot create two different ids.
        if (TextUtils.isEmpty(sMuid)) {
            String muid = SpUtil.getString(KEY_MUID, null);
            if (TextUtils.isEmpty(muid)) {
                // Gives 32 hex characters: a random UUID with its four dashes removed.
                muid = UUID.randomUUID().toString().replace("-", "");
                SpUtil.putString(KEY_MUID, muid);
            }
            sMuid = muid;
        }
        return sMuid;
    }
}
