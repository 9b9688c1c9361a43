/*
 * Records where one run of ECG samples starts and ends for a device and user, with the year, month
 * and day, a timestamp and a data type. All values come from the constructor and are read back
 * through getters.
 */
package com.lanvolia.heart.model;

/**
 * 心电数据段索引 [start_index, end_index)，表 tb_v3_ecg_index_data。
 */
public class TbV3ECGIndexModel {

    private int id;
    private String bluetoothDeviceId;
    private String uid;
    private int year;
    private int month;
    private int day;
    private int start_index;
    private int end_index;
    private long date;
    private int data_type;

    public TbV3ECGIndexModel() {
    }

    public TbV3ECGIndexModel(String bluetoothDeviceId, String uid, int year, int month, int day,
                             int start_index, int end_index, long date, int data_type) {
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.uid = uid;
        this.year = year;
        this.month = month;
        this.day = day;
        this.start_index = start_index;
        this.end_index = end_index;
        this.date = date;
        this.data_type = data_type;
    }

    public String getBluetoothDeviceId() { return bluetoothDeviceId; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    /**
     * Because the range is half-open, the sample count is end minus start: indexes 10 and 25 cover
     * 15 samples, 10 through 24.
     */
    public int getStart_index() { return start_index; }
    public int getEnd_index() { return end_index; }
    public long getDate() { return date; }
}
