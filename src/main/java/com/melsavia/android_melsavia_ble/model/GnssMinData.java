/*
 * Decodes one minute of satellite positions: parse fills the header fields and appends one point
 * per 16-byte group to a list that getGnssMinDataList hands out directly. Each point is a nested a
 * object whose four values are read through its one-letter accessors.
 */
package com.melsavia.android_melsavia_ble.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One minute of GNSS points (0x62 with byte 4 = 1): index 5-6, date 7-9, hour 10, min 11, ctrl
 * 12, freq 13, num 14, then num points of four signed 4-byte values: longitude and latitude in
 * millionths of a degree, the third value, altitude (m).
 */
public class GnssMinData extends Result {

    private int year, month, day, hour, min, index, freq, num, ctrl;
    private final List<a> points = new ArrayList<>();

    /**
     * Instance method that returns this; calling it twice on the same object appends the second
     * packet's points after the first.
     */
    public GnssMinData parse(byte[] data) {
        index = u(data, 5, 2);
        int[] date = date(data, 7);
        year = date[0];
        month = date[1];
        day = date[2];
        hour = u(data, 10, 1);
        min = u(data, 11, 1);
        ctrl = u(data, 12, 1);
        freq = u(data, 13, 1);
        num = u(data, 14, 1);
        // Stops at num points or at the first group that would run past the packet, so a truncated
        // packet yields fewer than num points, e.g. 47 bytes hold only two of three claimed.
        for (int i = 0, off = 15; i < num && off + 16 <= data.length; i++, off += 16) {
            // The first two values are divided by 1e6, so 121500000 becomes 121.5; the last two
            // keep their raw value.
            points.add(new a(u(data, off, 4) / 1e6, u(data, off + 4, 4) / 1e6, u(data, off + 8, 4), u(data, off + 12, 4)));
        }
        return this;
    }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public int getHour() { return hour; }
    public int getMin() { return min; }
    public int getIndex() { return index; }
    public int getFreq() { return freq; }
    public int getNum() { return num; }
    public int getCtrl() { return ctrl; }

    public List<a> getGnssMinDataList() {
        return points;
    }

    /** a() longitude, b() latitude, c() third value, d() altitude. */
    public static class a implements java.io.Serializable {
        private final double lon, lat, third, alt;

        a(double lon, double lat, double third, double alt) {
            this.lon = lon;
            this.lat = lat;
            this.third = third;
            this.alt = alt;
        }

        public double a() { return lon; }
        public double b() { return lat; }
        public double c() { return third; }
        public double d() { return alt; }
    }
}
