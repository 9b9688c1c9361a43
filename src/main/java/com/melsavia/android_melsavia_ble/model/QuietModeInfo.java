/*
 * Holds quiet mode's on flag and its start and end hour and minute, set through setters and
 * exposed only through Result's JSON output.
 */
package com.melsavia.android_melsavia_ble.model;

public class QuietModeInfo extends Result {

    private int opened, startHour, startMin, endHour, endMin;

    public void setOpened(int opened) { this.opened = opened; }
    public void setStartHour(int startHour) { this.startHour = startHour; }
    public void setStartMin(int startMin) { this.startMin = startMin; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
    public void setEndMin(int endMin) { this.endMin = endMin; }
}
