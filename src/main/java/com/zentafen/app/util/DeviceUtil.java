/*
 * Looks up the mobile operator's display name through TelephonyManager, preferring the network's
 * name over the SIM's and returning "" instead of null.
 */
package com.zentafen.app.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 设备信息
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * Name of the mobile network operator (the SIM's operator when the network gives none); ""
     * without telephony.
     */
    public static String getProvider(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            String name = tm.getNetworkOperatorName();
            if (TextUtils.isEmpty(name)) {
                name = tm.getSimOperatorName();
            }
            return name == null ? "" : name;
        } catch (Exception e) {
            // Any failure from the context or the telephony service, including a null context,
            // also gives "".
            return "";
        }
    }
}
