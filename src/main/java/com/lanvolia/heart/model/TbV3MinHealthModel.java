/*
 * Carries one minute of wristband health data for a device and user: packet ctrl and seq, split
 * time with second, data and sport type, calorie, steps, distance, state, heart-rate figures,
 * further integer readings, cmd text, a long timestamp, fatigue and pre_min. The large constructor
 * fills everything except id and minOfDay. Afterwards only minOfDay, pre_min and state_type can be
 * rewritten.
 */
package com.lanvolia.heart.model;

/**
 * 手环每分钟健康数据，表 tb_v3_min_health_data。
 * state_type：1 开始，2 结束，3 暂停，4 运动中，0 普通。
 */
public class TbV3MinHealthModel {

    private int id;
    private String bluetoothDeviceId;
    private String uid;
    private int ctrl;
    private int seq;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int data_type;
    private int sport_type;
    private float calorie;
    private int steps;
    private float distance;
    /**
     * Only the codes in the class comment are named; the setter accepts any int and does not check
     * it.
     */
    private int state_type;
    /**
     * Separate from state_type and passed straight from the constructor; no getter reads it.
     */
    private int reserve;
    private int min_bpm;
    private int max_bpm;
    private int avg_bpm;
    private int level;
    private int sdnn;
    private int lf;
    private int hf;
    private int lf_hf;
    private int bpm_hr;
    private int sbp;
    private int dbp;
    private int bpm;
    private String cmd;
    private long date;
    private int second;
    private double fatigue;
    /**
     * Set by the constructor and replaceable through setPre_min; nothing here checks it against
     * min.
     */
    private int pre_min;
    /**
     * The constructor never sets this, so it stays 0 until setMinOfDay is called; code that sorts
     * or groups by it must set it first.
     */
    private int minOfDay;

    public TbV3MinHealthModel() {
    }

    /**
     * Takes 33 positional arguments, mostly int, in field order. Heart rates are passed as
     * min_bpm, max_bpm, avg_bpm, the reverse of the daily model's avg, max, min order, so copying
     * an argument list between the two swaps values.
     */
    public TbV3MinHealthModel(String bluetoothDeviceId, String uid, int ctrl, int seq, int year, int month, int day,
                              int hour, int min, int data_type, int sport_type, float calorie, int steps, float distance,
                              int state_type, int reserve, int min_bpm, int max_bpm, int avg_bpm, int level, int sdnn,
                              int lf, int hf, int lf_hf, int bpm_hr, int sbp, int dbp, int bpm, String cmd, long date,
                              int second, double fatigue, int pre_min) {
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.uid = uid;
        this.ctrl = ctrl;
        this.seq = seq;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.min = min;
        this.data_type = data_type;
        this.sport_type = sport_type;
        this.calorie = calorie;
        this.steps = steps;
        this.distance = distance;
        this.state_type = state_type;
        this.reserve = reserve;
        this.min_bpm = min_bpm;
        this.max_bpm = max_bpm;
        this.avg_bpm = avg_bpm;
        this.level = level;
        this.sdnn = sdnn;
        this.lf = lf;
        this.hf = hf;
        this.lf_hf = lf_hf;
        this.bpm_hr = bpm_hr;
        this.sbp = sbp;
        this.dbp = dbp;
        this.bpm = bpm;
        this.cmd = cmd;
        this.date = date;
        this.second = second;
        this.fatigue = fatigue;
        this.pre_min = pre_min;
    }

    public String getUid() { return uid; }
    public String getBluetoothDeviceId() { return bluetoothDeviceId; }
    public int getSeq() { return seq; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getHour() { return hour; }
    public int getMin() { return min; }
    public int getSecond() { return second; }
    public long getDate() { return date; }

    public int getMinOfDay() { return minOfDay; }
    public void setMinOfDay(int minOfDay) { this.minOfDay = minOfDay; }

    public int getData_type() { return data_type; }
    public int getSport_type() { return sport_type; }

    public int getState_type() { return state_type; }
    public void setState_type(int state_type) { this.state_type = state_type; }

    public int getPre_min() { return pre_min; }
    public void setPre_min(int pre_min) { this.pre_min = pre_min; }

    public int getSteps() { return steps; }
    public float getDistance() { return distance; }
    public float getCalorie() { return calorie; }
    public int getAvg_bpm() { return avg_bpm; }
    public double getFatigue() { return fatigue; }
}
