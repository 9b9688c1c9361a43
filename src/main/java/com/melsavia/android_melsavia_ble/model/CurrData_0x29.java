/*
 * Decodes today's running totals through the static parse, which reads fixed offsets with Result's
 * date and u helpers, and exposes them through getters and setters. The totals are kept as decimal
 * strings, and steps and calories go into both the total and the sport fields, so each pair starts
 * out equal. Fields parse never touches, such as count, startTime, endTime and activityTime, stay
 * 0 unless a setter is called.
 */
package com.melsavia.android_melsavia_ble.model;

import android.content.Context;

/**
 * Today's totals (0x29): date at 4-6, then steps, calories and distance, 4 bytes each.
 */
public class CurrData_0x29 extends Result {

    private int year, month, day, sportType, count, startTime, endTime, activityTime;
    private String totalCalories, totalSteps, sportCalories, sportDistances, sportSteps;

    /**
     * The last read starts at byte 15, so the packet needs at least 15 bytes or Arrays.copyOfRange
     * throws; context is not read.
     */
    public static CurrData_0x29 parse(byte[] data, Context context) {
        CurrData_0x29 m = new CurrData_0x29();
        int[] date = date(data, 4);
        m.year = date[0];
        m.month = date[1];
        m.day = date[2];
        // sportType is always 1 for this record, whatever the packet holds.
        m.sportType = 1;
        // A chained assignment puts the same string in both fields, e.g. bytes 00 00 04 D2 give
        // "1234" for each.
        m.totalSteps = m.sportSteps = String.valueOf(u(data, 7, 4));
        m.totalCalories = m.sportCalories = String.valueOf(u(data, 11, 4));
        m.sportDistances = String.valueOf(u(data, 15, 4));
        return m;
    }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public int getSportType() { return sportType; }
    public void setSportType(int sportType) { this.sportType = sportType; }
    public String getTotalCalories() { return totalCalories; }
    public void setTotalCalories(String totalCalories) { this.totalCalories = totalCalories; }
    public String getTotalSteps() { return totalSteps; }
    public void setTotalSteps(String totalSteps) { this.totalSteps = totalSteps; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public int getStartTime() { return startTime; }
    public void setStartTime(int startTime) { this.startTime = startTime; }
    public int getEndTime() { return endTime; }
    public void setEndTime(int endTime) { this.endTime = endTime; }
    public void setActivityTime(int activityTime) { this.activityTime = activityTime; }
    public String getSportCalories() { return sportCalories; }
    public void setSportCalories(String sportCalories) { this.sportCalories = sportCalories; }
    public String getSportDistances() { return sportDistances; }
    public void setSportDistances(String sportDistances) { this.sportDistances = sportDistances; }
    public String getSportSteps() { return sportSteps; }
    public void setSportSteps(String sportSteps) { this.sportSteps = sportSteps; }
}
