/*
 * Wraps one key code from the band, fixed at construction and returned by getKeyCode.
 */
package com.melsavia.android_melsavia_ble.model;

/** A key pressed on the band: 1 or 7 camera, 2 find phone, 9 end call. */
public class KeyModel extends Result {

    private final int keyState;

    public KeyModel(int keyState) {
        this.keyState = keyState;
    }

    public int getKeyCode() {
        return keyState;
    }
}
