/*
 * Summarises one phone GPS workout: totals for steps, calories, time and distance, start and end
 * stamps, average pace, speed and heart rate, an upload flag, and a split date. Instances start
 * empty and are filled through setters; getters exist only for id, calories, time, distance, the
 * two stamps and pace. It is Serializable with no declared serialVersionUID, so field changes
 * alter the derived one.
 */
package com.lanvolia.heart.model;

import java.io.Serializable;

/**
 * 一次 GPS 运动的汇总，表 tb_v3_gps_total_data。reserved：0 未上传，1 已上传。
 */
public class TbV3GpsTotalModel implements Serializable {

    private int id;
    private int sportId;
    private int year;
    private int month;
    private int day;
    private int week;
    private long date;
    /**
     * Steps are stored as a double like the other totals, so whole counts arrive as values such as
     * 1200.0.
     */
    private double totalSteps;
    private double totalCalories;
    // 秒
    private double totalTime;
    // 公里
    private double totalDistance;
    /**
     * Stored as long and only passed through here; nothing in this class derives totalTime from
     * the two stamps.
     */
    private long start_time;
    private long end_time;
    private double avg_pace;
    private double avg_speed;
    private double avg_hr;
    /**
     * A new instance starts at 0, the not-uploaded state, until setReserved changes it.
     */
    private int reserved;

    public TbV3GpsTotalModel() {
    }

    public int getId() { return id; }

    public void setSportId(int sportId) { this.sportId = sportId; }
    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setWeek(int week) { this.week = week; }
    public void setDate(long date) { this.date = date; }

    public void setTotalSteps(double totalSteps) { this.totalSteps = totalSteps; }

    public double getTotalCalories() { return totalCalories; }
    public void setTotalCalories(double totalCalories) { this.totalCalories = totalCalories; }

    public double getTotalTime() { return totalTime; }
    public void setTotalTime(double totalTime) { this.totalTime = totalTime; }

    public double getTotalDistance() { return totalDistance; }
    public void setTotalDistance(double totalDistance) { this.totalDistance = totalDistance; }

    public long getStart_time() { return start_time; }
    public void setStart_time(long start_time) { this.start_time = start_time; }

    public long getEnd_time() { return end_time; }
    public void setEnd_time(long end_time) { this.end_time = end_time; }

    public double getAvg_pace() { return avg_pace; }
    public void setAvg_pace(double avg_pace) { this.avg_pace = avg_pace; }

    public void setAvg_speed(double avg_speed) { this.avg_speed = avg_speed; }
    public void setAvg_hr(double avg_hr) { this.avg_hr = avg_hr; }

    public void setReserved(int reserved) { this.reserved = reserved; }
}
