package com.iwown.app.nativeinvoke;

/** Stand-in for the native sleep library's sleep-segment struct. */
public class SA_SleepDataInfo {
    public SA_TimeInfo startTime;
    public SA_TimeInfo stopTime;
    public int sleepMode;
}
