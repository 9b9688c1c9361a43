/*
 * Holds one hour of heart-rate samples with its date, hour and index, all set from outside through
 * setters. Some fields, such as week, _uploaded and time_stamp, have setters but no getters, while
 * uid has a getter but no setter here.
 */
package com.melsavia.android_melsavia_ble.model;

/** One hour of per-minute heart rates (0x53), filled by ResponseParser. */
public class TB_v3_heartRate_data_hours extends Result {

    private int index, week, hours, _uploaded, uid, time_stamp, year, month, day;
    private Integer[] detail_data;

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public void setWeek(int week) { this.week = week; }
    public int getHours() { return hours; }
    public void setHours(int hours) { this.hours = hours; }
    public void set_uploaded(int _uploaded) { this._uploaded = _uploaded; }
    public int getUid() { return uid; }
    public void setTime_stamp(int time_stamp) { this.time_stamp = time_stamp; }
    /**
     * Returns the array itself, so changes made by the caller show in this object.
     */
    public Integer[] getDetail_data() { return detail_data; }
    public void setDetail_data(Integer[] detail_data) { this.detail_data = detail_data; }
    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
}
