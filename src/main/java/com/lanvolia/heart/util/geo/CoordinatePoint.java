package com.lanvolia.heart.util.geo;

/**
 * 经纬度点（度）。
 */
public class CoordinatePoint {
    private final double latitude;
    private final double longitude;

    public CoordinatePoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
