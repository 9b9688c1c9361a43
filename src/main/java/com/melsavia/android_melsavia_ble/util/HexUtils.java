/*
 * Returns the String from c.c.a() unchanged and adds no logic of its own.
 */
package com.melsavia.android_melsavia_ble.util;

public class HexUtils {

    public static String getBleVersion() {
        return com.melsavia.android_melsavia_ble.c.c.a();
    }
}
