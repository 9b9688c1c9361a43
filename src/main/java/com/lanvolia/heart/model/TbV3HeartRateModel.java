/*
 * Stores one heart-rate workout: type, device and user, start and end, total energy, and for each
 * of five zones its time, energy and heart rate, plus week, split date, timestamp and upload flag.
 * The 27-argument constructor fills everything except id. Getters expose every value except
 * device, user, timestamp and reserved, which has only a setter.
 */
package com.lanvolia.heart.model;

/**
 * 一次心率运动记录（五个心率区间），表 tb_v3_heart_rate_data。reserved：0 未上传，1 已上传。
 */
public class TbV3HeartRateModel {

    private int id;
    private int type;
    private String bluetoothDeviceId;
    private String uid;
    /**
     * startTime and endTime are int while date is long, so only date can hold values beyond the
     * int limit of 2147483647.
     */
    private int startTime;
    private int endTime;
    /**
     * Stored as given; nothing here checks that it equals r1Energy through r5Energy added
     * together.
     */
    private float energy;
    /**
     * Zone fields come in matched groups by index: r1Time, r1Energy and r1Hr describe the same
     * zone, so a change to one group needs the same change in the other four.
     */
    private int r1Time;
    private int r2Time;
    private int r3Time;
    private int r4Time;
    private int r5Time;
    private float r1Energy;
    private float r2Energy;
    private float r3Energy;
    private float r4Energy;
    private float r5Energy;
    private int r1Hr;
    private int r2Hr;
    private int r3Hr;
    private int r4Hr;
    private int r5Hr;
    private int week;
    private int year;
    private int month;
    private int day;
    private long date;
    private int reserved;

    public TbV3HeartRateModel() {
    }

    /**
     * Parameters follow zone order within each group: times, then energies, then heart rates. Many
     * int or float arguments sit side by side, so a swapped argument compiles without error.
     */
    public TbV3HeartRateModel(int type, String bluetoothDeviceId, String uid, int startTime, int endTime, float energy,
                              int r1Time, int r2Time, int r3Time, int r4Time, int r5Time,
                              float r1Energy, float r2Energy, float r3Energy, float r4Energy, float r5Energy,
                              int r1Hr, int r2Hr, int r3Hr, int r4Hr, int r5Hr,
                              int week, int year, int month, int day, long date, int reserved) {
        this.type = type;
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.uid = uid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.energy = energy;
        this.r1Time = r1Time;
        this.r2Time = r2Time;
        this.r3Time = r3Time;
        this.r4Time = r4Time;
        this.r5Time = r5Time;
        this.r1Energy = r1Energy;
        this.r2Energy = r2Energy;
        this.r3Energy = r3Energy;
        this.r4Energy = r4Energy;
        this.r5Energy = r5Energy;
        this.r1Hr = r1Hr;
        this.r2Hr = r2Hr;
        this.r3Hr = r3Hr;
        this.r4Hr = r4Hr;
        this.r5Hr = r5Hr;
        this.week = week;
        this.year = year;
        this.month = month;
        this.day = day;
        this.date = date;
        this.reserved = reserved;
    }

    public int getId() { return id; }
    public int getType() { return type; }
    public int getStartTime() { return startTime; }
    public int getEndTime() { return endTime; }
    public float getEnergy() { return energy; }
    public int getR1Time() { return r1Time; }
    public int getR2Time() { return r2Time; }
    public int getR3Time() { return r3Time; }
    public int getR4Time() { return r4Time; }
    public int getR5Time() { return r5Time; }
    public float getR1Energy() { return r1Energy; }
    public float getR2Energy() { return r2Energy; }
    public float getR3Energy() { return r3Energy; }
    public float getR4Energy() { return r4Energy; }
    public float getR5Energy() { return r5Energy; }
    public int getR1Hr() { return r1Hr; }
    public int getR2Hr() { return r2Hr; }
    public int getR3Hr() { return r3Hr; }
    public int getR4Hr() { return r4Hr; }
    public int getR5Hr() { return r5Hr; }
    public int getWeek() { return week; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }

    public void setReserved(int reserved) { this.reserved = reserved; }
}
