/*
 * The Builder gathers a context and a prompt mode, build rejects a missing context, and the
 * fetcher keeps the application context. deliverLastKnownLocation checks location permission, the
 * location service and the enabled providers, in that order. Each failed check returns a
 * LocationResultData code, with a toast in toast mode for the permission and provider cases. When
 * all checks pass, it returns the newest cached fix among the providers and never requests a new
 * one.
 */
package com.zentafen.m.feature.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zentafen.m.R;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.util.ToastUtil;

import java.util.List;

/**
 * Reads the device location from the system's location providers.
 */
public class LocationFetcher {

    /** Fails silently. */
    public static final int PROMPT_NONE = 0;
    /** Tells the user with a toast why there is no location. */
    public static final int PROMPT_TOAST = 1;

    private final Context context;
    private final int promptMode;

    private LocationFetcher(Builder builder) {
        // The application context is preferred so the fetcher does not hold on to an activity; the
        // given context is used only when that is null.
        this.context = builder.context.getApplicationContext() != null
                ? builder.context.getApplicationContext() : builder.context;
        this.promptMode = builder.promptMode;
    }

    /**
     * The newest last known location of all enabled providers, without waiting for a fix.
     */
    public LocationResultData deliverLastKnownLocation() {
        // Either fine or coarse permission is enough; the lookup stops only when both are missing.
        if (!PermissionBuilder.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionBuilder.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            prompt(R.string.common_permission_location);
            return new LocationResultData(LocationResultData.CODE_NO_PERMISSION, null);
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service is reported as providers disabled, without a toast.
        if (manager == null) {
            return new LocationResultData(LocationResultData.CODE_PROVIDER_DISABLED, null);
        }
        // Passing true limits the list to providers that are switched on.
        List<String> providers = manager.getProviders(true);
        if (providers == null || providers.isEmpty()) {
            prompt(R.string.gps_location_desc);
            return new LocationResultData(LocationResultData.CODE_PROVIDER_DISABLED, null);
        }
        Location best = null;
        for (String provider : providers) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                // A provider that refuses access counts as having no fix, so the remaining
                // providers are still asked.
                location = null;
            }
            // The newest fix by time wins: fixes at 1000 and 2000 ms give the 2000 one. On a tie,
            // the provider listed first stays.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        // The providers are on but none has cached a fix; this case shows no toast.
        if (best == null) {
            return new LocationResultData(LocationResultData.CODE_NO_LOCATION, null);
        }
        return new LocationResultData(LocationResultData.CODE_SUCCESS, best);
    }

    private void prompt(int messageRes) {
        // Any mode other than PROMPT_TOAST stays silent.
        if (promptMode == PROMPT_TOAST) {
            ToastUtil.show(messageRes);
        }
    }

    public static class Builder {
        private Context context;
        private int promptMode = PROMPT_NONE;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPromptMode(int promptMode) {
            this.promptMode = promptMode;
            return this;
        }

        public LocationFetcher build() {
            // Fails here, at build time, instead of when the fetcher first uses the context.
            if (context == null) {
                throw new IllegalStateException("LocationFetcher needs a context");
            }
            return new LocationFetcher(this);
        }
    }
}
