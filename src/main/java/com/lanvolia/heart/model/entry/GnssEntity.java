/*
 * Immutable point of a band track, built in one call. Only longitude and latitude can be read
 * back; the other two values are kept but have no getter.
 */
package com.lanvolia.heart.model.entry;

/**
 * 手环 GNSS 的一个点：[经度, 纬度, ?, 海拔]。
 */
public class GnssEntity {

    private double longitude;
    private double latitude;
    private int v2;
    private int altitude;

    public GnssEntity(double longitude, double latitude, int v2, int altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.v2 = v2;
        this.altitude = altitude;
    }

    public double getLongitude() { return longitude; }
    public double getLatitude() { return latitude; }
}
