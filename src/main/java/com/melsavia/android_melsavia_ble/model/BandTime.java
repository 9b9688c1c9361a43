/*
 * Holds the band's clock as year, month, day, hour, minute and second, filled through setters;
 * with no getters, the values leave only through Result's JSON output.
 */
package com.melsavia.android_melsavia_ble.model;

public class BandTime extends Result {

    private int year, month, day, hour, minute, second;

    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setHour(int hour) { this.hour = hour; }
    public void setMinute(int minute) { this.minute = minute; }
    public void setSecond(int second) { this.second = second; }
}
