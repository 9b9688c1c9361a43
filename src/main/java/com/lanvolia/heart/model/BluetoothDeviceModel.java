/*
 * Holds the model and firmware version that the band reports, plus its Bluetooth address, all
 * filled through setters.
 */
package com.lanvolia.heart.model;

import java.io.Serializable;

/**
 * 手环上报的固件信息。
 */
public class BluetoothDeviceModel implements Serializable {

    private String bleAddr;
    private String deviceModel;
    private String deviceVersion;

    public void setBleAddr(String bleAddr) { this.bleAddr = bleAddr; }

    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public String getDeviceVersion() { return deviceVersion; }
    public void setDeviceVersion(String deviceVersion) { this.deviceVersion = deviceVersion; }
}
