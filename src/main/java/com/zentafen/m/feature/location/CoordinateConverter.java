/*
 * Answers whether the GPS provider is enabled by asking the system LocationManager through the
 * context that AppContextHolder holds.
 */
package com.zentafen.m.feature.location;

import android.content.Context;
import android.location.LocationManager;

import com.calneno.common.util.AppContextHolder;

/**
 * Location state of the device.
 */
public class CoordinateConverter {

    private CoordinateConverter() {
    }

    /**
     * True when the GPS provider is switched on in the system settings; false when it is off or
     * the device has no location service.
     */
    public static boolean isGpsEnabled() {
        // Any exception while getting the service or asking the provider ends as false, so callers
        // simply see GPS as off.
        try {
            LocationManager manager = (LocationManager) AppContextHolder.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }
}
