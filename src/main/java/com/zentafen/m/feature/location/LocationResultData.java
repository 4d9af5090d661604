/*
 * Pairs one of the CODE_ values with an optional Location. Only code in this package can create
 * one, and nothing changes it afterwards.
 */
package com.zentafen.m.feature.location;

import android.location.Location;

/**
 * The outcome of one location lookup: a location, or the reason there is none.
 */
public class LocationResultData {

    public static final int CODE_SUCCESS = 0;
    /** Neither fine nor coarse location is granted. */
    public static final int CODE_NO_PERMISSION = 1;
    /** No location provider is switched on. */
    public static final int CODE_PROVIDER_DISABLED = 2;
    /** The providers are on but none has a location yet. */
    public static final int CODE_NO_LOCATION = 3;

    private final int code;
    private final Location location;

    LocationResultData(int code, Location location) {
        this.code = code;
        this.location = location;
    }

    public int getCode() {
        return code;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isSuccess() {
        // Needs both the success code and a location, so a success code paired with null still
        // reads as failure.
        return code == CODE_SUCCESS && location != null;
    }
}
