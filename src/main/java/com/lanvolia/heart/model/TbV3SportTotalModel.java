/*
 * Plain holder for one row of daily per-sport totals. A record is built with the no-argument
 * constructor, filled field by field through its setters, and read back through its getters. It
 * has no logic and checks no values, so the ranges and units are whatever the caller stores.
 */
package com.lanvolia.heart.model;

/**
 * 每天每种运动的汇总，表 tb_v3_sport_total_data；sportType 1 为全天汇总。
 */
public class TbV3SportTotalModel {

    /**
     * Row id. The class gives it no getter or setter.
     */
    private int id;
    private String uid;
    private String bluetoothDeviceId;
    /**
     * The calendar parts sit beside date, and nothing here keeps them in step with it. A caller
     * that changes date must set year, month, day and week as well.
     */
    private int year;
    private int month;
    private int day;
    private int week;
    private long date;
    private int sportType;
    /**
     * Whole-day totals and sport-only values are separate fields. totalSteps and totalCalories can
     * be set but have no getter in this class.
     */
    private double totalSteps;
    private double totalCalories;
    private double sportSteps;
    private double sportCalories;
    private double sportDistances;
    private int count;
    // 当天分钟数
    private int start_time;
    /**
     * end_time has only a setter, so this class's methods give back the start of the span but not
     * its end.
     */
    private int end_time;
    private int activity_time;
    // 分钟
    private int sleepTime;
    private int complete_progress;

    /**
     * Every number starts at 0 and every string at null until a setter runs, so an unfilled record
     * reads as zero activity with no owner.
     */
    public TbV3SportTotalModel() {
    }

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }

    public String getBluetoothDeviceId() { return bluetoothDeviceId; }
    public void setBluetoothDeviceId(String bluetoothDeviceId) { this.bluetoothDeviceId = bluetoothDeviceId; }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }

    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }

    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }

    public int getWeek() { return week; }
    public void setWeek(int week) { this.week = week; }

    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }

    public int getSportType() { return sportType; }
    public void setSportType(int sportType) { this.sportType = sportType; }

    public void setTotalSteps(double totalSteps) { this.totalSteps = totalSteps; }
    public void setTotalCalories(double totalCalories) { this.totalCalories = totalCalories; }

    public double getSportSteps() { return sportSteps; }
    public void setSportSteps(double sportSteps) { this.sportSteps = sportSteps; }

    public double getSportCalories() { return sportCalories; }
    public void setSportCalories(double sportCalories) { this.sportCalories = sportCalories; }

    public double getSportDistances() { return sportDistances; }
    public void setSportDistances(double sportDistances) { this.sportDistances = sportDistances; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    public int getStart_time() { return start_time; }
    public void setStart_time(int start_time) { this.start_time = start_time; }
    public void setEnd_time(int end_time) { this.end_time = end_time; }

    public int getActivity_time() { return activity_time; }
    public void setActivity_time(int activity_time) { this.activity_time = activity_time; }

    public void setSleepTime(int sleepTime) { this.sleepTime = sleepTime; }

    public int getComplete_progress() { return complete_progress; }
}
