/*
 * Decodes packet bytes into unsigned ints and MAC-style hex, masking each byte with 0xff so 0xC1
 * counts as 193, not -63.
 */
package com.melsavia.android_melsavia_ble.utils;

/**
 * Unsigned decoding of packet fields. bytesToInt is big-endian, bytesToIntLe low byte first.
 */
public class ByteConverter {

    public static int bytesToInt(byte[] b) {
        int v = 0;
        for (byte x : b) {
            // {0x01, 0x02} gives 258; an empty array gives 0, and with more than four bytes the
            // first ones are shifted out of the int.
            v = (v << 8) | (x & 0xff);
        }
        return v;
    }

    public static int bytesToIntLe(byte[] b) {
        int v = 0;
        // The same {0x01, 0x02} gives 513 here.
        for (int i = b.length - 1; i >= 0; i--) {
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    /** 12 lower-case hex digits in byte order, no separators. */
    public static String bytesToMacAddress(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
