/*
 * Holds one packet of raw ECG samples with its sequence number, split date and time, a long
 * timestamp, and the owning device and user. Every field is set once in the constructor and only
 * read afterwards.
 */
package com.lanvolia.heart.model;

/**
 * 一包心电原始数据，表 tb_v3_ecg_data。
 */
public class TbV3ECGModel {

    private int id;
    private String bluetoothDeviceId;
    private String uid;
    /**
     * Stored as passed; nothing here checks that it is unique or increasing.
     */
    private int seq;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int second;
    private long date;
    // JSON 数组
    private String ecg_raw_data;

    public TbV3ECGModel() {
    }

    public TbV3ECGModel(String bluetoothDeviceId, String uid, int seq, int year, int month, int day,
                        int hour, int min, int second, long date, String ecg_raw_data) {
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.uid = uid;
        this.seq = seq;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.min = min;
        this.second = second;
        this.date = date;
        this.ecg_raw_data = ecg_raw_data;
    }

    public String getBluetoothDeviceId() { return bluetoothDeviceId; }
    public int getSeq() { return seq; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getHour() { return hour; }
    public int getMin() { return min; }
    public int getSecond() { return second; }
    public long getDate() { return date; }
    public String getEcg_raw_data() { return ecg_raw_data; }
}
