/*
 * Keeps the four edges exactly as passed and derives ordered latitude and longitude ranges from
 * them on each call.
 */
package com.zentafen.m.feature.location;

/**
 * A latitude/longitude box given by its four edges, in degrees.
 */
public class LatLngBounds {

    private final double north;
    private final double west;
    private final double south;
    private final double east;

    public LatLngBounds(double north, double west, double south, double east) {
        this.north = north;
        this.west = west;
        this.south = south;
        this.east = east;
    }

    public double getMinLat() {
        // Using min and max makes the edge order irrelevant: north 10 and south 30 still give 10
        // to 30.
        return Math.min(north, south);
    }

    public double getMaxLat() {
        return Math.max(north, south);
    }

    public double getMinLng() {
        return Math.min(west, east);
    }

    public double getMaxLng() {
        return Math.max(west, east);
    }
}
