/*
 * Reports whether the device has a connected network and sorts it into a connection class. Both
 * public methods go through activeNetwork, which asks ConnectivityManager for the active
 * NetworkInfo through the app context. A missing context, a missing service or a denied permission
 * all become "no network". getNetworkType then classifies the connection by transport type and,
 * for mobile links, by radio subtype.
 */
package com.calneno.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The state of the device's network connection.
 */
public final class NetworkUtil {

    /** Connection types, with the numbers pages are given for them. */
    public enum NetworkType {
        /**
         * UNKNOWN is -1 to keep it apart from NONE (0) and from the generation numbers 2 to 5.
         */
        NONE(0), WIFI(1), MOBILE_2G(2), MOBILE_3G(3), MOBILE_4G(4), MOBILE_5G(5), UNKNOWN(-1);

        private final int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private NetworkUtil() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = AppContextHolder.getContext();
        // With no app context there is no service to ask, and the null falls through to "no
        // network".
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        try {
            return cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Whether a network is connected. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // A network can be active while it is still connecting; only a connected one counts.
        return info != null && info.isConnected();
    }

    public static NetworkType getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        // Ethernet is reported as WIFI, so callers treat a wired link like Wi-Fi.
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return NetworkType.WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            // Other transports, such as Bluetooth or VPN, are neither Wi-Fi nor mobile and give
            // UNKNOWN.
            return NetworkType.UNKNOWN;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, where the mobile stack runs over Wi-Fi, is counted as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.MOBILE_5G;
            default:
                // Subtypes not listed, NETWORK_TYPE_UNKNOWN included, give UNKNOWN even though a
                // mobile link is connected.
                return NetworkType.UNKNOWN;
        }
    }
}
