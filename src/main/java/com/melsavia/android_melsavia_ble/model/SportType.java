/*
 * Copies every byte after a 4-byte header into an int array of sport types.
 */
package com.melsavia.android_melsavia_ble.model;

import android.content.Context;

/** Sport types the band supports (0x1a): one byte each after the header. */
public class SportType extends Result {

    private int[] types;

    public static SportType parse(byte[] data, Context context) {
        SportType sportType = new SportType();
        // Math.max keeps the length at 0 for packets of 4 bytes or fewer; a 6-byte packet gives
        // two types.
        sportType.types = new int[Math.max(0, data.length - 4)];
        for (int i = 0; i < sportType.types.length; i++) {
            // Masking with 0xff makes a byte of 0xFF read as 255, not -1.
            sportType.types[i] = data[4 + i] & 0xff;
        }
        return sportType;
    }
}
