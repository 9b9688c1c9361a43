/*
 * Collects one heart-rate sport session for upload. The caller fills it through setters, and
 * toString() renders every field under its declared name as the JSON body. Only uid and the two
 * band fields can be read back, so the JSON text is the only way to see the rest.
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 上传 linksmart_sport_hr 的心率运动记录；toString() 为上传的 JSON。
 */
public class HeartRateEntryModel {

    /**
     * Field names become the JSON keys, so renaming a field changes the upload format.
     */
    private int uid;
    private String band_name;
    private String band_num;
    private String app;
    private int week;
    private int year;
    private int month;
    private int day;
    private int start_time;
    private int end_time;
    /**
     * energy is the figure for the whole session. r1 to r5 each add a time, energy and heart-rate
     * triple, one per group, and any group left unset goes out as 0.
     */
    private float energy;
    private int r1Time;
    private float r1Energy;
    private int r1Hr;
    private int r2Time;
    private float r2Energy;
    private int r2Hr;
    private int r3Time;
    private float r3Energy;
    private int r3Hr;
    private int r4Time;
    private float r4Energy;
    private int r4Hr;
    private int r5Time;
    private float r5Energy;
    private int r5Hr;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }

    public String getBand_name() { return band_name; }
    public void setBand_name(String band_name) { this.band_name = band_name; }

    public String getBand_num() { return band_num; }
    public void setBand_num(String band_num) { this.band_num = band_num; }

    public void setApp(String app) { this.app = app; }
    public void setWeek(int week) { this.week = week; }
    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setStart_time(int start_time) { this.start_time = start_time; }
    public void setEnd_time(int end_time) { this.end_time = end_time; }
    public void setEnergy(float energy) { this.energy = energy; }

    public void setR1Time(int r1Time) { this.r1Time = r1Time; }
    public void setR1Energy(float r1Energy) { this.r1Energy = r1Energy; }
    public void setR1Hr(int r1Hr) { this.r1Hr = r1Hr; }
    public void setR2Time(int r2Time) { this.r2Time = r2Time; }
    public void setR2Energy(float r2Energy) { this.r2Energy = r2Energy; }
    public void setR2Hr(int r2Hr) { this.r2Hr = r2Hr; }
    public void setR3Time(int r3Time) { this.r3Time = r3Time; }
    public void setR3Energy(float r3Energy) { this.r3Energy = r3Energy; }
    public void setR3Hr(int r3Hr) { this.r3Hr = r3Hr; }
    public void setR4Time(int r4Time) { this.r4Time = r4Time; }
    public void setR4Energy(float r4Energy) { this.r4Energy = r4Energy; }
    public void setR4Hr(int r4Hr) { this.r4Hr = r4Hr; }
    public void setR5Time(int r5Time) { this.r5Time = r5Time; }
    public void setR5Energy(float r5Energy) { this.r5Energy = r5Energy; }
    public void setR5Hr(int r5Hr) { this.r5Hr = r5Hr; }

    @Override
    public String toString() {
        // Gson's default settings drop String fields left null from the JSON, while unset numbers
        // are written as 0. A missing app therefore disappears, but a missing r3Hr appears as 0.
        return new Gson().toJson(this);
    }
}
