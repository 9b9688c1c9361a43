/*
 * Carries one day's wristband summary for a device and user: steps, distance, calorie, three
 * heart-rate figures, level and further integer readings, keyed by year, month and day. The full
 * constructor fills every column except id. Only the identity, date and activity totals have
 * getters, so the other fields are written but never read through this class.
 */
package com.lanvolia.heart.model;

/**
 * 手环每日健康汇总，表 tb_v3_daily_health_data。
 */
public class TbV3DailyHealthModel {

    private int id;
    private String bluetoothDeviceId;
    private String uid;
    private int year;
    private int month;
    private int day;
    private int data_type;
    private int steps;
    /**
     * Distance and calorie are float while steps is int, so only these two keep fractional values.
     */
    private float distance;
    private float calorie;
    private int avg_bpm;
    private int max_bpm;
    private int min_bpm;
    private int level;
    private int sdnn;
    private int lf;
    private int hf;
    private int lf_hf;
    private int bpm_hr;
    private int sbp;
    private int dbp;
    private int bpm;

    public TbV3DailyHealthModel() {
    }

    /**
     * Argument order follows the field order, and most parameters are int, so swapping neighbours
     * such as avg_bpm and max_bpm still compiles and silently stores wrong values.
     */
    public TbV3DailyHealthModel(String bluetoothDeviceId, String uid, int year, int month, int day, int data_type,
                                int steps, float distance, float calorie, int avg_bpm, int max_bpm, int min_bpm,
                                int level, int sdnn, int lf, int hf, int lf_hf, int bpm_hr, int sbp, int dbp, int bpm) {
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.uid = uid;
        this.year = year;
        this.month = month;
        this.day = day;
        this.data_type = data_type;
        this.steps = steps;
        this.distance = distance;
        this.calorie = calorie;
        this.avg_bpm = avg_bpm;
        this.max_bpm = max_bpm;
        this.min_bpm = min_bpm;
        this.level = level;
        this.sdnn = sdnn;
        this.lf = lf;
        this.hf = hf;
        this.lf_hf = lf_hf;
        this.bpm_hr = bpm_hr;
        this.sbp = sbp;
        this.dbp = dbp;
        this.bpm = bpm;
    }

    public String getBluetoothDeviceId() { return bluetoothDeviceId; }
    public String getUid() { return uid; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getSteps() { return steps; }
    public float getDistance() { return distance; }
    public float getCalorie() { return calorie; }
}
