package com.lanvolia.heart.util.i6update;

import android.content.Context;

import java.util.UUID;

/**
 * The over-the-air update service of I6 bands (the chip vendor's SUOTA service) and the stored
 * update state (step codes under 100 and 101).
 */
public class BleConfig {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    /** Memory device / commands: start (memory type, bank), end, reboot. */
    public static final UUID CONTROL_CHAR_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID MEM_INFO_CHAR_UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    /** Block length. */
    public static final UUID STATUS_CHAR_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    /** Image data, 20 bytes a write. */
    public static final UUID DATA_CHAR_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    /** The band's status notifications. */
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");

    private static final String PREFS = "i6update";

    public static void saveValue(Context context, int key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(String.valueOf(key), value).apply();
    }

    /** The stored value, "0" when none. */
    public static String getValue(Context context, int key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(String.valueOf(key), "0");
    }
}
