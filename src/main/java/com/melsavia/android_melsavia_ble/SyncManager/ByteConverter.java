/*
 * Short aliases over the inherited bytesToInt: toInt returns its result as is, and bytesToShort
 * keeps its low 16 bits, so 0xFFFE becomes -2.
 */
package com.melsavia.android_melsavia_ble.SyncManager;

/**
 * The converter the models import under this name; bytesToInt comes from utils.ByteConverter.
 */
public class ByteConverter extends com.melsavia.android_melsavia_ble.utils.ByteConverter {

    public static int toInt(byte[] b) {
        return bytesToInt(b);
    }

    /** Signed 16-bit value, high byte first. */
    public static short bytesToShort(byte[] b) {
        return (short) bytesToInt(b);
    }
}
