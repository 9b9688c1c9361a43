/*
 * Holds one sport goal and reminder for a device and user: sport type, reminder switch and time, a
 * default marker, overall and per-weekday calorie goals, repeat days, duration, count and steps.
 * It maps to its table through the framework's @Table annotation and is filled through setters. It
 * is Serializable with no declared serialVersionUID.
 */
package com.lanvolia.heart.model;

import org.aiven.framework.controller.database.annotation.Table;

import java.io.Serializable;

/**
 * 某手环的一项运动目标/提醒，表 tb_v3_sport_group。
 * weekRepeat：bit0..6 为星期，127 为每天；clockTime 为当天分钟数。
 */
@Table(name = "tb_v3_sport_group")
public class TbV3SportGroupModel implements Serializable {

    private int id;
    private String uid;
    private String bluetoothDeviceId;
    private int sportType;
    private int clockSwitch;
    private int clockTime;
    private int defaultSport;
    private int goalCalorie;
    /**
     * Per-day goals are kept as doubles and are not linked to goalCalorie; only the Monday value
     * has a getter.
     */
    private double monGoalCal;
    private double tueGoalCal;
    private double wedGoalCal;
    private double thurGoalCal;
    private double friGoalCal;
    private double satGoalCal;
    private double sunGoalCal;
    /**
     * Each set bit enables one weekday, so 127 is binary 1111111, and setting only bits 0 and 2
     * gives 1 + 4 = 5; test a day with (weekRepeat & (1 << bit)) != 0.
     */
    private int weekRepeat;
    private int duration;
    private int count;
    private int sportSteps;

    public TbV3SportGroupModel() {
    }

    public int getId() { return id; }

    public void setUid(String uid) { this.uid = uid; }
    public void setBluetoothDeviceId(String bluetoothDeviceId) { this.bluetoothDeviceId = bluetoothDeviceId; }

    public int getSportType() { return sportType; }
    public void setSportType(int sportType) { this.sportType = sportType; }

    public int getClockSwitch() { return clockSwitch; }
    public void setClockSwitch(int clockSwitch) { this.clockSwitch = clockSwitch; }

    public int getClockTime() { return clockTime; }
    /**
     * 450 means 07:30, since 450 / 60 = 7 and 450 % 60 = 30.
     */
    public void setClockTime(int clockTime) { this.clockTime = clockTime; }

    public int getDefaultSport() { return defaultSport; }
    public void setDefaultSport(int defaultSport) { this.defaultSport = defaultSport; }

    public int getGoalCalorie() { return goalCalorie; }
    /**
     * Takes a double, but the cast drops the fraction toward zero, so 149.9 is stored and returned
     * as 149.
     */
    public void setGoalCalorie(double goalCalorie) { this.goalCalorie = (int) goalCalorie; }

    public double getMonGoalCal() { return monGoalCal; }
    public void setMonGoalCal(double monGoalCal) { this.monGoalCal = monGoalCal; }
    public void setTueGoalCal(double tueGoalCal) { this.tueGoalCal = tueGoalCal; }
    public void setWedGoalCal(double wedGoalCal) { this.wedGoalCal = wedGoalCal; }
    public void setThurGoalCal(double thurGoalCal) { this.thurGoalCal = thurGoalCal; }
    public void setFriGoalCal(double friGoalCal) { this.friGoalCal = friGoalCal; }
    public void setSatGoalCal(double satGoalCal) { this.satGoalCal = satGoalCal; }
    public void setSunGoalCal(double sunGoalCal) { this.sunGoalCal = sunGoalCal; }

    public int getWeekRepeat() { return weekRepeat; }
    public void setWeekRepeat(int weekRepeat) { this.weekRepeat = weekRepeat; }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    public int getSportSteps() { return sportSteps; }
    public void setSportSteps(int sportSteps) { this.sportSteps = sportSteps; }
}
