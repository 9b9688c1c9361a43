/*
 * One point on a map track as latitude and longitude; the constructor leaves time at 0, so getTime
 * returns 0.
 */
package com.lanvolia.heart.model;

/**
 * 地图上轨迹的一个点。
 */
public class GpsModel {

    private double latitude;
    private double longitude;
    private long time;

    public GpsModel(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongtitude() { return longitude; }
    public long getTime() { return time; }
}
