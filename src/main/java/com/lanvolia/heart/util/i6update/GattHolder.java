/*
 * Keeps one BluetoothGatt and one notify characteristic in static fields, so the connection stored
 * by the DFU task can later be read and closed by DeviceActivity.
 */
package com.lanvolia.heart.util.i6update;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class GattHolder {

    private static BluetoothGatt gatt;
    private static BluetoothGattCharacteristic characteristic;

    public static BluetoothGatt getGatt() {
        return gatt;
    }

    public static void setGatt(BluetoothGatt gatt) {
        GattHolder.gatt = gatt;
    }

    public static void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        GattHolder.characteristic = characteristic;
    }
}
