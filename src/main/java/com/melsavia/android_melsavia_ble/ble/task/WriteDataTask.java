/*
 * Keeps the packet array as given, without copying it; TaskQueue reads both package-private fields
 * directly.
 */
package com.melsavia.android_melsavia_ble.ble.task;

import android.content.Context;

/**
 * One command packet for the band, written by TaskQueue.
 */
public class WriteDataTask {

    final Context context;
    final byte[] data;

    public WriteDataTask(Context context, byte[] data) {
        this.context = context;
        this.data = data;
    }
}
