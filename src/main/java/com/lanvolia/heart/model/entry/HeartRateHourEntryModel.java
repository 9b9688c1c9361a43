/*
 * Carries one hour of heart rate for upload. It is filled through setters and turned into the JSON
 * body by toString().
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 上传 linksmart_day_hr 的小时心率；hr_aver/hr_mid 为 255 表示无效。toString() 为上传的 JSON。
 */
public class HeartRateHourEntryModel {

    private int uid;
    /**
     * hr_aver and hr_mid are stored as given, so the 255 marker passes into the JSON unchanged.
     */
    private int hr_aver;
    private int hr_mid;
    private String band_name;
    private String band_num;
    private String app;
    private int year;
    private int month;
    private int day;
    private int hour;
    /**
     * hr_data is a String, so it is placed in the JSON as a quoted text value and not as a nested
     * array, even when it holds JSON itself.
     */
    private String hr_data;

    public int getUid() { return uid; }
    public int getHr_aver() { return hr_aver; }
    public int getHr_mid() { return hr_mid; }
    public String getBand_name() { return band_name; }
    public String getBand_num() { return band_num; }
    public void setUid(int uid) { this.uid = uid; }
    public void setHr_aver(int hr_aver) { this.hr_aver = hr_aver; }
    public void setHr_mid(int hr_mid) { this.hr_mid = hr_mid; }
    public void setBand_name(String band_name) { this.band_name = band_name; }
    public void setBand_num(String band_num) { this.band_num = band_num; }
    public void setApp(String app) { this.app = app; }
    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setHour(int hour) { this.hour = hour; }
    public void setHr_data(String hr_data) { this.hr_data = hr_data; }

    @Override
    public String toString() {
        // Null strings are left out and unset ints go out as 0. An hour whose hr_aver was never
        // set therefore reads as 0 rather than 255.
        return new Gson().toJson(this);
    }
}
