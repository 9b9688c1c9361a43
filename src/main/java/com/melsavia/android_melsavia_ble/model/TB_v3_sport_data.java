/*
 * Decodes one exercise segment through the static parse, which reads fixed offsets, derives a goal
 * percentage and packs count, duration, steps and distance into a JSON-style string in
 * detail_data. Only the date has setters.
 */
package com.melsavia.android_melsavia_ble.model;

import android.content.Context;

/**
 * An exercise segment (0x28 with byte 9 = sport type): index 4-5, date 6-8, start 10-11 and end
 * 12-13 in minutes of the day, steps 14-15, distance (m) 16-17, calories 18-19, count 20-21.
 */
public class TB_v3_sport_data extends Result {

    private int year, month, day, sport_type, complete_progress, start_time, end_time, _uploaded, reserved;
    private double calorie;
    private String data_from = "";
    private String detail_data;

    /** goal: the step goal complete_progress (percent) is measured against. */
    public static TB_v3_sport_data parse(byte[] data, Context context, int goal) {
        TB_v3_sport_data m = new TB_v3_sport_data();
        int[] date = date(data, 6);
        m.year = date[0];
        m.month = date[1];
        m.day = date[2];
        m.sport_type = u(data, 9, 1);
        m.start_time = u(data, 10, 2);
        m.end_time = u(data, 12, 2);
        int steps = u(data, 14, 2);
        int distance = u(data, 16, 2);
        m.calorie = u(data, 18, 2);
        int count = u(data, 20, 2);
        // Integer division truncates, and a goal of 0 or less gives 0 instead of dividing by zero:
        // 2500 steps against 10000 gives 25, and 15000 gives 150, since nothing caps it at 100.
        m.complete_progress = goal > 0 ? steps * 100 / goal : 0;
        // Same wrap as the sleep segment: start 1430, end 10 gives 20 minutes.
        int activity = (m.end_time - m.start_time + 1440) % 1440;
        // Built by concatenation, so the key order is always count, activity, step, distance.
        m.detail_data = "{\"count\":" + count + ",\"activity\":" + activity + ",\"step\":" + steps
                + ",\"distance\":" + distance + "}";
        return m;
    }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public int getSport_type() { return sport_type; }
    public String getData_from() { return data_from; }
    public double getCalorie() { return calorie; }
    public int getComplete_progress() { return complete_progress; }
    public int getStart_time() { return start_time; }
    public int getEnd_time() { return end_time; }
    public String getDetail_data() { return detail_data; }
    public int get_uploaded() { return _uploaded; }
    public int getReserved() { return reserved; }
}
