/*
 * Models one point of a phone-recorded GPS track: coordinates, altitude, speed, pace, calorie,
 * distance, elapsed span, timestamp and steps, tagged with sport and activity ids and a split
 * date. Objects are built empty and filled through setters. Only the coordinates, altitude,
 * timestamp and pause flag can be read back.
 */
package com.lanvolia.heart.model;

/**
 * 手机 GPS 记录的一个点，表 tb_v3_gps_data。
 * Altitude、ActivityId 按 GpsDao 读取的列名大写开头。
 */
public class TbV3GpsModel {

    private int id;
    private int sportId;
    private int year;
    private int month;
    private int day;
    private int week;
    private long date;
    /**
     * Latitude and longitude are strings while altitude is a double, so callers must parse the
     * coordinates before doing arithmetic on them.
     */
    private String latitude;
    private String longitude;
    private double Altitude;
    private double speed;
    private double pace;
    private double calorie;
    private double distance;
    private long span_time;
    private long timestamp;
    private int steps;
    private int ActivityId;
    // true: 暂停时记录的点
    private boolean state;

    public TbV3GpsModel() {
    }

    public void setSportId(int sportId) { this.sportId = sportId; }
    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setWeek(int week) { this.week = week; }
    public void setDate(long date) { this.date = date; }

    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }

    public double getAltitude() { return Altitude; }
    /**
     * Renaming the capitalised field would break the column match, even though the accessor names
     * would stay the same.
     */
    public void setAltitude(double altitude) { this.Altitude = altitude; }

    public void setSpeed(double speed) { this.speed = speed; }
    public void setPace(double pace) { this.pace = pace; }
    public void setCalorie(double calorie) { this.calorie = calorie; }
    public void setDistance(double distance) { this.distance = distance; }
    public void setSpan_time(long span_time) { this.span_time = span_time; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public void setSteps(int steps) { this.steps = steps; }

    public void setActivityId(int activityId) { this.ActivityId = activityId; }

    public boolean isState() { return state; }
    public void setState(boolean state) { this.state = state; }
}
