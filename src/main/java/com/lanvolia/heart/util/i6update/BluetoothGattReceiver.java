/*
 * Logs the action of each broadcast it gets and does nothing else, so a subclass that overrides
 * onReceive decides for itself whether to call it.
 */
package com.lanvolia.heart.util.i6update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver of the update's broadcasts ("BluetoothGattUpdate", "ProgressUpdate", "ConnectionState");
 * the screen's receivers extend it and add their handling.
 */
public class BluetoothGattReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BluetoothGattReceiver", String.valueOf(intent.getAction()));
    }
}
