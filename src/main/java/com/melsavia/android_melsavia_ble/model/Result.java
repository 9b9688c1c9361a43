/*
 * Gives every decoded answer a JSON form through Gson, plus the two byte helpers the decoders
 * share: u for integers and date for three-byte dates.
 */
package com.melsavia.android_melsavia_ble.model;

import com.google.gson.Gson;
import com.melsavia.android_melsavia_ble.utils.ByteConverter;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base of every decoded answer.
 */
public class Result implements Serializable {

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        // Prefixes the simple class name to the JSON, e.g. Power{"battery":80}.
        return getClass().getSimpleName() + toJson();
    }

    /** n bytes from off, high byte first; bytes past the end read as 0. */
    static int u(byte[] data, int off, int n) {
        // off must not exceed data.length, or Arrays.copyOfRange throws.
        return ByteConverter.bytesToInt(Arrays.copyOfRange(data, off, off + n));
    }

    /** Date at off as {year, month, day}: raw year - 2000, month and day from 0; FF FF FF gives 255s. */
    static int[] date(byte[] data, int off) {
        int y = u(data, off, 1), m = u(data, off + 1, 1), d = u(data, off + 2, 1);
        // Only the all-FF pattern is special; a single FF byte still gets the offset, so a month
        // byte of FF becomes 256.
        if (y == 0xff && m == 0xff && d == 0xff) {
            return new int[]{255, 255, 255};
        }
        return new int[]{y + 2000, m + 1, d + 1};
    }
}
