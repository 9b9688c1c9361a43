/*
 * Decodes a day's health summary through the static parse, which reads every field at a fixed
 * offset with Result's u and date helpers, and exposes the values through getters. Only the date
 * has setters; the measured values are fixed once parse returns.
 */
package com.melsavia.android_melsavia_ble.model;

/**
 * A day's health summary (0x60): date 4-6, data type 7, steps 8-11, distance 12-15, calories
 * 16-17, avg/max/min bpm 18-20, level 21, sdnn, lf, hf, lf/hf 2 bytes each from 22, then
 * bpm_hr, sbp, dbp, bpm 30-33.
 */
public class HealthDailyData extends Result {

    private int year, month, day, data_type, steps, avg_bpm, max_bpm, min_bpm, level, sdnn, lf, hf,
            lf_hf, bpm_hr, sbp, dbp, bpm;
    private float distance, calorie;

    /**
     * The last read starts at byte 33, so the packet needs at least 33 bytes or Arrays.copyOfRange
     * throws; with exactly 33, bpm reads 0 through Result.u's zero padding.
     */
    public static HealthDailyData parse(byte[] data) {
        HealthDailyData m = new HealthDailyData();
        int[] date = date(data, 4);
        m.year = date[0];
        m.month = date[1];
        m.day = date[2];
        m.data_type = u(data, 7, 1);
        m.steps = u(data, 8, 4);
        // distance and calorie are float fields filled from integer reads, so they carry whole
        // numbers only, e.g. 1500 becomes 1500.0.
        m.distance = u(data, 12, 4);
        m.calorie = u(data, 16, 2);
        m.avg_bpm = u(data, 18, 1);
        m.max_bpm = u(data, 19, 1);
        m.min_bpm = u(data, 20, 1);
        m.level = u(data, 21, 1);
        m.sdnn = u(data, 22, 2);
        m.lf = u(data, 24, 2);
        m.hf = u(data, 26, 2);
        m.lf_hf = u(data, 28, 2);
        m.bpm_hr = u(data, 30, 1);
        m.sbp = u(data, 31, 1);
        m.dbp = u(data, 32, 1);
        m.bpm = u(data, 33, 1);
        return m;
    }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public int getData_type() { return data_type; }
    public int getSteps() { return steps; }
    public float getDistance() { return distance; }
    public float getCalorie() { return calorie; }
    public int getAvg_bpm() { return avg_bpm; }
    public int getMax_bpm() { return max_bpm; }
    public int getMin_bpm() { return min_bpm; }
    public int getLevel() { return level; }
    public int getSdnn() { return sdnn; }
    public int getLf() { return lf; }
    public int getHf() { return hf; }
    public int getLf_hf() { return lf_hf; }
    public int getBpm_hr() { return bpm_hr; }
    public int getSbp() { return sbp; }
    public int getDbp() { return dbp; }
    public int getBpm() { return bpm; }
}
