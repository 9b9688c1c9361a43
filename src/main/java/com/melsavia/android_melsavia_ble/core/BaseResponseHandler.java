/*
 * Every callback except onDataReceived has an empty default, so a handler overrides only what it
 * needs; BleManager calls them from its GATT and scan callbacks, in registration order.
 */
package com.melsavia.android_melsavia_ble.core;

import com.melsavia.android_melsavia_ble.model.WristBand;

/**
 * Receiver of everything BleManager reports: packets, scan hits and the state of the link.
 */
public abstract class BaseResponseHandler {

    /** state is the GATT profile state (BluetoothProfile.STATE_*). */
    public void onStateChanged(int state) {
    }

    /** One complete frame from the band; keyCode is its command byte (offset 2). */
    public abstract void onDataReceived(int keyCode, byte[] data);

    public void onDeviceFound(WristBand dev) {
    }

    /**
     * True arrives on connect, before services are found; wait for onDataChannelReady before
     * writing.
     */
    public void onConnectionStateChanged(boolean isConnected) {
    }

    /** Notifications are on: commands can be written. */
    public void onDataChannelReady() {
    }
}
