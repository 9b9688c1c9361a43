package com.iwown.app.nativeinvoke;

/**
 * Stand-in for the native (JNI) sleep-analysis library, which can't be had here: calculateSleep
 * computes nothing, clears the result and returns 4 ("no result"; the app saves only results below 4).
 */
public class NativeInvoker {

    public int calculateSleep(String dir, long uid, String date, String source, int type, SA_SleepBufInfo out) {
        out.inSleepTime = null;
        out.outSleepTime = null;
        out.sleepdata = null;
        return 4;
    }
}
