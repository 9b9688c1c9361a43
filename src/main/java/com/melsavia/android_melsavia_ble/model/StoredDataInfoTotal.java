/*
 * Decodes the stored-record summary into four-int arrays, one per 7-byte group, exposed only
 * through Result's JSON output.
 */
package com.melsavia.android_melsavia_ble.model;

import java.util.ArrayList;
import java.util.List;

/** Summary of the records stored on the band (0x08): 7-byte groups of type, count, start, end. */
public class StoredDataInfoTotal extends Result {

    private final List<int[]> groups = new ArrayList<>();

    public Result parse08Data(byte[] data) {
        // A trailing partial group is skipped: an 18-byte packet gives exactly two groups.
        for (int off = 4; off + 7 <= data.length; off += 7) {
            groups.add(new int[]{u(data, off, 1), u(data, off + 1, 2), u(data, off + 3, 2), u(data, off + 5, 2)});
        }
        return this;
    }
}
