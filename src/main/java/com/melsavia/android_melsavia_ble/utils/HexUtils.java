/*
 * Renders bytes as spaced hex for logs, or decodes them as ASCII text.
 */
package com.melsavia.android_melsavia_ble.utils;

import java.nio.charset.StandardCharsets;

public class HexUtils {

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // {0x0A, 0xFF} gives "0A FF"; the trim drops the last space.
            sb.append(String.format("%02X ", x & 0xff));
        }
        return sb.toString().trim();
    }

    /** ASCII text, padding bytes removed. */
    public static String bytesToString(byte[] b) {
        // trim strips every char up to U+0020 from both ends, zero bytes included.
        return new String(b, StandardCharsets.US_ASCII).trim();
    }
}
