package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the MediaTek wearable SDK's connection listener (called by its short names):
 * a(int) mode switched, a(int, int) connection state changed (3 connected, 5 lost),
 * a(BluetoothDevice) device changed, b(BluetoothDevice) device found by a scan.
 */
public interface d {
    void a(int mode);

    void a(int oldState, int newState);

    void a(BluetoothDevice device);

    void b(BluetoothDevice device);
}
