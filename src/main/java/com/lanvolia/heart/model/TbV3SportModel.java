/*
 * Describes one wristband sport session for a device and user: sport type, source, calories,
 * completion progress, split date with week, start and end minutes, JSON detail text, upload
 * markers and a timestamp. The constructor fills everything except id, and afterwards only
 * reserved can change, through its setter. It is Serializable with no declared serialVersionUID.
 */
package com.lanvolia.heart.model;

import java.io.Serializable;

/**
 * 手环的一段运动，表 tb_v3_sport_data。start_time/end_time 为当天分钟数；
 * detail_data 为 {"count","activity","step","distance"}；reserved："0" 未上传，"1" 已上传。
 */
public class TbV3SportModel implements Serializable {

    private int id;
    private String uid;
    private int sport_type;
    private String bluetoothDeviceId;
    private String data_from;
    private double calorie;
    private double complete_progress;
    private int year;
    private int month;
    private int day;
    private int week;
    /**
     * Minutes of the day, e.g. 480 to 540 is 08:00 to 09:00, a span of 60 minutes.
     */
    private int start_time;
    private int end_time;
    /**
     * Kept as raw text; getDetail_data returns it unparsed, so callers read count, activity, step
     * and distance from the JSON themselves.
     */
    private String detail_data;
    private String _uploaded;
    /**
     * Holds the strings "0" and "1", so checks need "1".equals(getReserved()) rather than a
     * numeric compare.
     */
    private String reserved;
    private long date;

    public TbV3SportModel() {
    }

    public TbV3SportModel(String uid, int sport_type, String bluetoothDeviceId, String data_from, double calorie,
                          double complete_progress, int year, int month, int day, int week, int start_time,
                          int end_time, String detail_data, String _uploaded, String reserved, long date) {
        this.uid = uid;
        this.sport_type = sport_type;
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.data_from = data_from;
        this.calorie = calorie;
        this.complete_progress = complete_progress;
        this.year = year;
        this.month = month;
        this.day = day;
        this.week = week;
        this.start_time = start_time;
        this.end_time = end_time;
        this.detail_data = detail_data;
        this._uploaded = _uploaded;
        this.reserved = reserved;
        this.date = date;
    }

    public int getSport_type() { return sport_type; }
    public double getCalorie() { return calorie; }
    public double getComplete_progress() { return complete_progress; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getWeek() { return week; }
    public int getStart_time() { return start_time; }
    public int getEnd_time() { return end_time; }
    public String getDetail_data() { return detail_data; }
    public long getDate() { return date; }

    public void setReserved(String reserved) { this.reserved = reserved; }
    public String getReserved() { return reserved; }
    public String getBluetoothDeviceId() { return bluetoothDeviceId; }
}
