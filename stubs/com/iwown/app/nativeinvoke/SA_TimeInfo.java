package com.iwown.app.nativeinvoke;

/** Stand-in for the native sleep library's time struct: year counted from 2000. */
public class SA_TimeInfo {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
}
