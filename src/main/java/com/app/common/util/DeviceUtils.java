/*
 * Reads the device identifier, the subscriber identifier and the phone type from the
 * TelephonyManager of the shared application context, returning null or false when that service is
 * unavailable.
 */
package com.app.common.util;

import com.calneno.common.util.AppContextHolder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 设备相关工具
 */
public final class DeviceUtils {
    private DeviceUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 获取设备的唯一标识，需要{@link android.Manifest.permission#READ_PHONE_STATE}权限
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        TelephonyManager telephonyManager =
                (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the platform call can throw SecurityException, which is not
        // caught here.
        return telephonyManager != null ? telephonyManager.getDeviceId() : null;
    }

    /**
     * 获取用户标识（IMSI），需要{@link android.Manifest.permission#READ_PHONE_STATE}权限
     */
    @SuppressLint("HardwareIds")
    public static String getSubscriberId() {
        TelephonyManager telephonyManager =
                (TelephonyManager)
                        AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? telephonyManager.getSubscriberId() : null;
    }

    /**
     * 判断当前设备是否是手机，要用到 {@link android.Manifest.permission#READ_PHONE_STATE}
     */
    public static boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager)
                        AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a telephony radio report PHONE_TYPE_NONE and yield false.
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
