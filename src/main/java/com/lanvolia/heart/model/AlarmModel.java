/*
 * Holds a plain alarm as a mutable Serializable bean filled through setters, with its clock time,
 * a weekday and on/off bit mask, a day label and a checked flag. It also has start and end hours
 * for a reminder that covers a time span.
 */
package com.lanvolia.heart.model;

import java.io.Serializable;

/**
 * 闹钟（也用作星期选择项）。week：bit0..6 为星期，bit7 为开关。
 */
public class AlarmModel implements Serializable {

    private int alarmId;
    private int hour;
    private int minute;
    /**
     * Bits 0 to 6 mark the weekdays and bit 7 is the switch; for example 0x85 (1000 0101) is
     * switched on with the days at bits 0 and 2 set.
     */
    private int week;
    private String day;
    private boolean isCheck;
    // 时间段提醒
    private int startHour;
    /**
     * Pairs with startHour to give the span that the reminder covers, in whole hours.
     */
    private int endHour;

    public AlarmModel() {
    }

    public int getAlarmId() { return alarmId; }
    public void setAlarmId(int alarmId) { this.alarmId = alarmId; }

    public int getHour() { return hour; }
    public void setHour(int hour) { this.hour = hour; }

    public int getMinute() { return minute; }
    public void setMinute(int minute) { this.minute = minute; }

    public int getWeek() { return week; }
    public void setWeek(int week) { this.week = week; }

    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }

    public boolean isCheck() { return isCheck; }
    public void setIsCheck(boolean isCheck) { this.isCheck = isCheck; }

    public int getStartHour() { return startHour; }
    public void setStartHour(int startHour) { this.startHour = startHour; }

    public int getEndHour() { return endHour; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
}
