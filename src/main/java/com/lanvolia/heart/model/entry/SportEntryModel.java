/*
 * Holds one sport segment for upload. It is filled through setters, and activity, sport_type and
 * calorie can also be read back so callers can inspect a segment before sending it. toString()
 * turns the whole object into the request JSON.
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.GsonBuilder;

/**
 * 上传 linksmart_sport 的一段运动；toString() 为上传的 JSON。
 */
public class SportEntryModel {

    private int uid;
    private String band_name;
    private String band_num;
    private String app;
    private int activity;
    private double distance;
    private int steps;
    private int count;
    /**
     * progress, count and steps are ints. A fractional value must be rounded by the caller before
     * it is set.
     */
    private int progress;
    private int year;
    private int month;
    private int day;
    private int week;
    private int sport_type;
    private double calorie;
    /**
     * start_time and end_time are written as given, with no check on their order or unit.
     */
    private int start_time;
    private int end_time;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }

    public String getBand_name() { return band_name; }
    public void setBand_name(String band_name) { this.band_name = band_name; }

    public String getBand_num() { return band_num; }
    public void setBand_num(String band_num) { this.band_num = band_num; }

    public void setApp(String app) { this.app = app; }

    public int getActivity() { return activity; }
    public void setActivity(int activity) { this.activity = activity; }

    public void setDistance(double distance) { this.distance = distance; }
    public void setSteps(int steps) { this.steps = steps; }
    public void setCount(int count) { this.count = count; }
    public void setProgress(int progress) { this.progress = progress; }
    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setWeek(int week) { this.week = week; }

    public int getSport_type() { return sport_type; }
    public void setSport_type(int sport_type) { this.sport_type = sport_type; }

    public double getCalorie() { return calorie; }
    public void setCalorie(double calorie) { this.calorie = calorie; }

    public void setStart_time(int start_time) { this.start_time = start_time; }
    public void setEnd_time(int end_time) { this.end_time = end_time; }

    @Override
    public String toString() {
        // serializeSpecialFloatingPointValues lets a NaN or Infinity in distance or calorie be
        // written as a bare NaN or Infinity token instead of making toJson throw. Those tokens
        // fall outside standard JSON, so the receiver must accept them. A new builder and Gson
        // instance are made on every call.
        return new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(this);
    }
}
