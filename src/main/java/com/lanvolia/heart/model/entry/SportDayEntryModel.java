/*
 * Holds one day's total for one sport, ready for upload. It is filled through setters, and only
 * uid and the band fields can be read back. toString() writes all fields under their declared
 * names as the request JSON.
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 上传 linksmart_day_sport 的每日运动汇总；toString() 为上传的 JSON。
 */
public class SportDayEntryModel {

    private int uid;
    private String band_name;
    private String band_num;
    private String app;
    /**
     * device is a text field separate from band_name and band_num, and all three are sent as set.
     */
    private String device;
    private int year;
    private int month;
    private int day;
    private int week;
    /**
     * distance and calorie are doubles, so Gson writes them with a decimal part, e.g. 12.0 for a
     * whole value. steps and count stay ints.
     */
    private double distance;
    private double calorie;
    private int sport_type;
    private int activity;
    private int count;
    private int steps;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }

    public String getBand_name() { return band_name; }
    public void setBand_name(String band_name) { this.band_name = band_name; }

    public String getBand_num() { return band_num; }
    public void setBand_num(String band_num) { this.band_num = band_num; }

    public void setApp(String app) { this.app = app; }
    public void setDevice(String device) { this.device = device; }
    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setWeek(int week) { this.week = week; }
    public void setDistance(double distance) { this.distance = distance; }
    public void setCalorie(double calorie) { this.calorie = calorie; }
    public void setSport_type(int sport_type) { this.sport_type = sport_type; }
    public void setActivity(int activity) { this.activity = activity; }
    public void setCount(int count) { this.count = count; }
    public void setSteps(int steps) { this.steps = steps; }

    @Override
    public String toString() {
        // Plain Gson: a NaN or infinite distance or calorie makes toJson throw
        // IllegalArgumentException. The sport-segment model instead lets such values through.
        return new Gson().toJson(this);
    }
}
