package com.iwown.app.nativeinvoke;

/** Stand-in for the native sleep library's result struct: fall-asleep and wake-up times and the segments. */
public class SA_SleepBufInfo {
    public SA_TimeInfo inSleepTime;
    public SA_TimeInfo outSleepTime;
    public SA_SleepDataInfo[] sleepdata;
}
