/*
 * A Result subclass holding five private int fields, heartrateExist, strong, time, statue and
 * version, each set through its own setter and kept unchanged.
 */
package com.melsavia.android_melsavia_ble.model;

public class HeartRateParams extends Result {

    private int heartrateExist, strong, time, statue, version;

    public void setHeartrateExist(int heartrateExist) { this.heartrateExist = heartrateExist; }
    public void setStrong(int strong) { this.strong = strong; }
    public void setTime(int time) { this.time = time; }
    public void setStatue(int statue) { this.statue = statue; }
    public void setVersion(int version) { this.version = version; }
}
