/*
 * Wraps a scanned BluetoothDevice with the name, signal strength and bond state shown in the scan
 * list. equals and hashCode use only the device address, so the same device seen twice with a
 * different RSSI counts as one entry in lists and sets. AddressComparator lets a caller find an
 * entry in a list by address alone, without a BluetoothDevice.
 */
package com.lanvolia.heart.model;

import android.bluetooth.BluetoothDevice;

/**
 * DFU 扫描列表中的设备；按地址判断相等。
 */
public class ExtendedBluetoothDevice {

    public BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean isBonded;

    public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi, boolean isBonded) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.isBonded = isBonded;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ExtendedBluetoothDevice) {
            // device must not be null on either side, because its address is read directly.
            return device.getAddress().equals(((ExtendedBluetoothDevice) o).device.getAddress());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }

    /**
     * 用作 indexOf 的键：与地址相同的 ExtendedBluetoothDevice 相等。
     */
    public static class AddressComparator {
        /**
         * The address to look for; it may be null, in which case it matches nothing.
         */
        public String address;

        @Override
        public boolean equals(Object o) {
            // This only works as the argument of indexOf or contains: ArrayList calls the
            // argument's equals on each element, while an element's own equals rejects this type.
            if (o instanceof ExtendedBluetoothDevice) {
                return ((ExtendedBluetoothDevice) o).device.getAddress().equals(address);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return address == null ? 0 : address.hashCode();
        }
    }
}
