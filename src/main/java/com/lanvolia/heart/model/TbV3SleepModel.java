/*
 * Describes one sleep segment for a device and user: sleep type, duration, source, split date with
 * week, start and end minutes, upload markers and a timestamp. The framework's @Table annotation
 * maps the class to its table by name. The constructor fills all fields except id, and afterwards
 * only reserved has a setter.
 */
package com.lanvolia.heart.model;

import org.aiven.framework.controller.database.annotation.Table;

/**
 * 一段睡眠，表 tb_v3_sleep_date。start_time/end_time 为当天分钟数，activity 为时长（分钟）。
 * reserved："0" 未上传，"1" 已上传。
 */
@Table(name = "tb_v3_sleep_date")
public class TbV3SleepModel {

    private int id;
    private String uid;
    private int sleep_type;
    private String bluetoothDeviceId;
    private int activity;
    private String data_from;
    private int year;
    private int month;
    private int day;
    private int week;
    /**
     * Minutes of the day, so 1320 is 22:00 because 1320 / 60 = 22 with remainder 0.
     */
    private int start_time;
    private int end_time;
    /**
     * Written only by the constructor and never read in this class, unlike reserved, which also
     * has a setter.
     */
    private String _uploaded;
    private String reserved;
    private long date;

    public TbV3SleepModel() {
    }

    public TbV3SleepModel(String uid, int sleep_type, String bluetoothDeviceId, int activity, String data_from,
                          int year, int month, int day, int week, int start_time, int end_time,
                          String _uploaded, String reserved, long date) {
        this.uid = uid;
        this.sleep_type = sleep_type;
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.activity = activity;
        this.data_from = data_from;
        this.year = year;
        this.month = month;
        this.day = day;
        this.week = week;
        this.start_time = start_time;
        this.end_time = end_time;
        this._uploaded = _uploaded;
        this.reserved = reserved;
        this.date = date;
    }

    public int getId() { return id; }
    public String getBluetoothDeviceId() { return bluetoothDeviceId; }
    public int getSleep_type() { return sleep_type; }
    public int getActivity() { return activity; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getWeek() { return week; }
    public int getStart_time() { return start_time; }
    public int getEnd_time() { return end_time; }

    public void setReserved(String reserved) { this.reserved = reserved; }
}
