/*
 * Decodes one sleep segment through the static parse and exposes it through getters; only the date
 * has setters. _uploaded and reserved stay 0 because parse never sets them.
 */
package com.melsavia.android_melsavia_ble.model;

import android.content.Context;

/**
 * A sleep segment (0x28 with byte 9 = 0): index 4-5, date 6-8, start 10-11 and end 12-13 in
 * minutes of the day, sleep type 14.
 */
public class TB_v3_sleep_data extends Result {

    private int year, month, day, sleep_type, activity, start_time, end_time, _uploaded, reserved;
    private String data_from = "";

    /**
     * context is not read.
     */
    public static TB_v3_sleep_data parse(byte[] data, Context context) {
        TB_v3_sleep_data m = new TB_v3_sleep_data();
        int[] date = date(data, 6);
        m.year = date[0];
        m.month = date[1];
        m.day = date[2];
        m.start_time = u(data, 10, 2);
        m.end_time = u(data, 12, 2);
        m.sleep_type = u(data, 14, 1);
        // Adding 1440 before the modulo keeps the length positive for segments that cross
        // midnight: start 1380, end 60 gives (60 - 1380 + 1440) % 1440 = 120 minutes.
        m.activity = (m.end_time - m.start_time + 1440) % 1440;
        return m;
    }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public int getSleep_type() { return sleep_type; }
    public int getActivity() { return activity; }
    public String getData_from() { return data_from; }
    public int getStart_time() { return start_time; }
    public int getEnd_time() { return end_time; }
    public int get_uploaded() { return _uploaded; }
    public int getReserved() { return reserved; }
}
