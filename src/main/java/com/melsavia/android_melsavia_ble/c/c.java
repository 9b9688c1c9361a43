/*
 * Returns a fixed version string through its short accessor a().
 */
package com.melsavia.android_melsavia_ble.c;

/**
 * SDK version.
 */
public class c {

    private static final String VERSION = "1.0";

    public static String a() {
        return VERSION;
    }
}
