/*
 * A WriteDataTask under a short name; d wraps each outgoing packet in one.
 */
package com.melsavia.android_melsavia_ble.a.a;

import android.content.Context;

import com.melsavia.android_melsavia_ble.ble.task.WriteDataTask;

public class e extends WriteDataTask {

    public e(Context context, byte[] data) {
        super(context, data);
    }
}
