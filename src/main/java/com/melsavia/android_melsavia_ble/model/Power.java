/*
 * Wraps one battery value, fixed at construction and returned by getKeyCode.
 */
package com.melsavia.android_melsavia_ble.model;

/** Battery level in percent. */
public class Power extends Result {

    private final int battery;

    public Power(int battery) {
        this.battery = battery;
    }

    public int getKeyCode() {
        return battery;
    }
}
