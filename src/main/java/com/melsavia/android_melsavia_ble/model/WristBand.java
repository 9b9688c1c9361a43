/*
 * Serializable value object for one scanned band, built empty or with all three values; rssi has
 * no setter, so only the three-argument constructor sets it.
 */
package com.melsavia.android_melsavia_ble.model;

import java.io.Serializable;

/**
 * A band seen by the scan: a() RSSI, b() name, c() address; a(String) sets the name, b(String)
 * the address.
 */
public class WristBand implements Serializable {

    private String name;
    private String address;
    private int rssi;

    public WristBand() {
    }

    public WristBand(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public int a() { return rssi; }
    public String b() { return name; }
    public String c() { return address; }
    public void a(String name) { this.name = name; }
    public void b(String address) { this.address = address; }
    /**
     * Returns the same address as c(), and getDeviceName returns the same name as b().
     */
    public String getDeviceId() { return address; }
    public String getDeviceName() { return name; }
}
