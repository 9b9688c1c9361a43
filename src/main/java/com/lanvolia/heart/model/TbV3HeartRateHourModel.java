/*
 * Holds one hour of a device's heart rate for a user: the split date with week and hour, the
 * average, and the per-minute values as JSON text. It is built empty and filled by setters; only
 * device, date parts and hour have getters.
 */
package com.lanvolia.heart.model;

/**
 * 一小时的心率：平均值与每分钟 60 个值（JSON 数组）。
 */
public class TbV3HeartRateHourModel {

    private int id;
    private String uid;
    private String bluetoothDeviceId;
    private int year;
    private int month;
    private int day;
    private int week;
    private int hour;
    private int avgHr;
    /**
     * Stored as text with no getter here, so this class never parses it or checks that it holds 60
     * entries.
     */
    private String heartRateArray;

    public TbV3HeartRateHourModel() {
    }

    public void setUid(String uid) { this.uid = uid; }
    public void setBluetoothDeviceId(String bluetoothDeviceId) { this.bluetoothDeviceId = bluetoothDeviceId; }
    public String getBluetoothDeviceId() { return bluetoothDeviceId; }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }

    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }

    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }

    public void setWeek(int week) { this.week = week; }

    public int getHour() { return hour; }
    public void setHour(int hour) { this.hour = hour; }

    public void setAvgHr(int avgHr) { this.avgHr = avgHr; }

    public void setHeartRateArray(String heartRateArray) { this.heartRateArray = heartRateArray; }
}
