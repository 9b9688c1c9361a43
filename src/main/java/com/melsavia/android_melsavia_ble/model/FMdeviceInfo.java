/*
 * Holds the band's model, OAD mode, software version as text and as an int, and BLE address
 * through accessors; intSwversion has a setter but no getter, so it leaves only through Result's
 * JSON output.
 */
package com.melsavia.android_melsavia_ble.model;

/** Firmware info of the band (answer 0x00). */
public class FMdeviceInfo extends Result {

    private String model;
    private int oadmode;
    private String swversion;
    private int intSwversion;
    private String bleAddr;

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public int getOadmode() { return oadmode; }
    public void setOadmode(int oadmode) { this.oadmode = oadmode; }
    public String getSwversion() { return swversion; }
    public void setSwversion(String swversion) { this.swversion = swversion; }
    public void setIntSwversion(int intSwversion) { this.intSwversion = intSwversion; }
    public String getBleAddr() { return bleAddr; }
    public void setBleAddr(String bleAddr) { this.bleAddr = bleAddr; }
}
