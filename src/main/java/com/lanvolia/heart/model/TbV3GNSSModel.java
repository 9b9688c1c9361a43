/*
 * Stores one minute of wristband GNSS positions for a device and user, with the split time, a
 * sequence number, freq, num and ctrl values, and a long timestamp. All values enter through the
 * constructor. Only identity, time, seq and the raw point list are exposed.
 */
package com.lanvolia.heart.model;

/**
 * 手环一分钟的 GNSS 点，表 tb_v3_gnss_data。gnssDataList 为 [[经度,纬度,?,海拔],...]。
 */
public class TbV3GNSSModel {

    private int id;
    private String bluetoothDeviceId;
    private String uid;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int seq;
    private int freq;
    private int num;
    private int ctrl;
    /**
     * Taken as given from the caller and not checked against hour and min; no getter exposes it.
     */
    private int minOfDay;
    private long date;
    /**
     * Raw text that is not parsed here, so callers index into each inner array themselves.
     */
    private String gnssDataList;

    public TbV3GNSSModel() {
    }

    public TbV3GNSSModel(String bluetoothDeviceId, String uid, int year, int month, int day, int hour, int min,
                         int seq, int freq, int num, int ctrl, int minOfDay, long date, String gnssDataList) {
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.uid = uid;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.min = min;
        this.seq = seq;
        this.freq = freq;
        this.num = num;
        this.ctrl = ctrl;
        this.minOfDay = minOfDay;
        this.date = date;
        this.gnssDataList = gnssDataList;
    }

    public String getBluetoothDeviceId() { return bluetoothDeviceId; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getHour() { return hour; }
    public int getMin() { return min; }
    public int getSeq() { return seq; }
    public String getGnssDataList() { return gnssDataList; }
}
