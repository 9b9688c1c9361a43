/*
 * Describes one reminder with an on/off flag, a date and time split into year, month, day, hour
 * and minute, a remark, and the text to push. It is Serializable with no declared
 * serialVersionUID, so the runtime derives one from the class shape, and adding or removing fields
 * changes it.
 */
package com.lanvolia.heart.model;

import java.io.Serializable;

/**
 * 喝水/日程提醒。
 */
public class TbV3DrinkModel implements Serializable {

    /**
     * No constructor assigns it, so getId returns the default 0 for objects built by these
     * constructors.
     */
    private int id;
    private String uid;
    private String bluetoothDeviceId;
    /**
     * Stored as an int here, unlike the string enable flag of the device model; the constructor
     * and setEnable write it, but no getter reads it.
     */
    private int enable;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private String remark;
    private String pushContent;

    public TbV3DrinkModel() {
    }

    public TbV3DrinkModel(String uid, String bluetoothDeviceId, int enable, int year, int month, int day,
                          int hour, int minute, String remark, String pushContent) {
        this.uid = uid;
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.enable = enable;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.remark = remark;
        this.pushContent = pushContent;
    }

    public int getId() { return id; }

    public void setBluetoothDeviceId(String bluetoothDeviceId) { this.bluetoothDeviceId = bluetoothDeviceId; }

    public void setEnable(int enable) { this.enable = enable; }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }

    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }

    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }

    public int getHour() { return hour; }
    public void setHour(int hour) { this.hour = hour; }

    public int getMinute() { return minute; }
    public void setMinute(int minute) { this.minute = minute; }

    public String getPushContent() { return pushContent; }
    public void setPushContent(String pushContent) { this.pushContent = pushContent; }
}
