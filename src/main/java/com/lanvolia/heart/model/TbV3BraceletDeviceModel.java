/*
 * Holds one bound wristband's Bluetooth identity, model, firmware version, owner uid, add time and
 * enable flag as plain strings. Callers build it with one of two constructors or the empty one,
 * then change name, model, version, original name, path and enable through setters; add time and
 * uid can only be read.
 */
package com.lanvolia.heart.model;

/**
 * 绑定过的手环，每个手环一行；enable 为 "1" 的是当前手环。
 */
public class TbV3BraceletDeviceModel {

    /**
     * No accessor is declared and no constructor here assigns it, so it keeps its default 0 on
     * objects built in this class.
     */
    private int id;
    private String bluetoothDeviceName;
    private String bluetoothDeviceId;
    private String bluetoothDeviceModel;
    private String bluetoothDeviceVersion;
    private String addTime;
    private String uid;
    /**
     * Kept as a String, so a check for the current device must compare text, e.g.
     * "1".equals(getEnable()); an int comparison will not compile.
     */
    private String enable;
    private String path;
    /**
     * No constructor sets this field, so it stays null until setOriginalDeviceName is called.
     */
    private String originalDeviceName;

    public TbV3BraceletDeviceModel() {
    }

    public TbV3BraceletDeviceModel(String bluetoothDeviceName, String bluetoothDeviceId, String bluetoothDeviceModel,
                                   String bluetoothDeviceVersion, String addTime, String uid, String enable) {
        // Delegates with an empty path, so instances built this way return "" rather than null
        // from getPath.
        this(bluetoothDeviceName, bluetoothDeviceId, bluetoothDeviceModel, bluetoothDeviceVersion, addTime, uid, enable, "");
    }

    public TbV3BraceletDeviceModel(String bluetoothDeviceName, String bluetoothDeviceId, String bluetoothDeviceModel,
                                   String bluetoothDeviceVersion, String addTime, String uid, String enable, String path) {
        this.bluetoothDeviceName = bluetoothDeviceName;
        this.bluetoothDeviceId = bluetoothDeviceId;
        this.bluetoothDeviceModel = bluetoothDeviceModel;
        this.bluetoothDeviceVersion = bluetoothDeviceVersion;
        this.addTime = addTime;
        this.uid = uid;
        this.enable = enable;
        this.path = path;
    }

    public String getBluetoothDeviceId() { return bluetoothDeviceId; }

    public String getBluetoothDeviceName() { return bluetoothDeviceName; }
    public void setBluetoothDeviceName(String bluetoothDeviceName) { this.bluetoothDeviceName = bluetoothDeviceName; }

    public String getBluetoothDeviceModel() { return bluetoothDeviceModel; }
    public void setBluetoothDeviceModel(String bluetoothDeviceModel) { this.bluetoothDeviceModel = bluetoothDeviceModel; }

    public String getBluetoothDeviceVersion() { return bluetoothDeviceVersion; }
    public void setBluetoothDeviceVersion(String bluetoothDeviceVersion) { this.bluetoothDeviceVersion = bluetoothDeviceVersion; }

    public String getOriginalDeviceName() { return originalDeviceName; }
    public void setOriginalDeviceName(String originalDeviceName) { this.originalDeviceName = originalDeviceName; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public String getAddTime() { return addTime; }

    public String getUid() { return uid; }

    public String getEnable() { return enable; }
    public void setEnable(String enable) { this.enable = enable; }
}
