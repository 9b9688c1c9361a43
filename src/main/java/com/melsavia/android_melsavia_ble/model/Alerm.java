/*
 * Carries one alarm's id, flag, repeat value, hour and minute; with setters only, the values leave
 * solely through Result's Gson-based toJson and toString.
 */
package com.melsavia.android_melsavia_ble.model;

public class Alerm extends Result {

    private int id, flag, repeat, hour, min;

    public void setId(int id) { this.id = id; }
    public void setFlag(int flag) { this.flag = flag; }
    public void setRepeat(int repeat) { this.repeat = repeat; }
    public void setHour(int hour) { this.hour = hour; }
    public void setMin(int min) { this.min = min; }
}
