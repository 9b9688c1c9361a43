/*
 * Decodes sport goals into three-int arrays, one per 4-byte group, exposed only through Result's
 * JSON output.
 */
package com.melsavia.android_melsavia_ble.model;

import java.util.ArrayList;
import java.util.List;

/** Sport goals (0x1c), the layout the app sends them in: day, target low, target high, sport type. */
public class SportGoal extends Result {

    private final List<int[]> goals = new ArrayList<>();

    public Result parse0x1C(byte[] data) {
        for (int off = 4; off + 4 <= data.length; off += 4) {
            // The target is low byte first across two bytes: 10 27 gives 0x2710 = 10000.
            goals.add(new int[]{u(data, off, 1), u(data, off + 1, 1) | u(data, off + 2, 1) << 8, u(data, off + 3, 1)});
        }
        return this;
    }
}
