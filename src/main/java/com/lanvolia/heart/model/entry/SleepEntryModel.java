/*
 * Holds one sleep segment for upload. It is filled through setters, and toString() writes every
 * field under its declared name.
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 上传 linksmart_sleep 的一段睡眠；toString() 为上传的 JSON。
 */
public class SleepEntryModel {

    private int uid;
    private String band_name;
    private String band_num;
    private String app;
    /**
     * activity and sleep_type go out as plain ints. Their codes are whatever the caller stores.
     */
    private int activity;
    private int sleep_type;
    private int year;
    private int month;
    private int day;
    private int week;
    /**
     * start_time and end_time are written as given. Nothing checks that the end comes after the
     * start.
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
    public void setActivity(int activity) { this.activity = activity; }
    public void setSleep_type(int sleep_type) { this.sleep_type = sleep_type; }
    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setWeek(int week) { this.week = week; }
    public void setStart_time(int start_time) { this.start_time = start_time; }
    public void setEnd_time(int end_time) { this.end_time = end_time; }

    @Override
    public String toString() {
        // Null strings, such as an unset app, are omitted from the JSON. Unset ints are written as
        // 0.
        return new Gson().toJson(this);
    }
}
