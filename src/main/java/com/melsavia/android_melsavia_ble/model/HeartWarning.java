/*
 * Holds a heart-rate warning setting decoded from a packet. Five single bytes at offsets 4 to 8
 * become enable, the high and low thresholds, time_out and interval.
 */
package com.melsavia.android_melsavia_ble.model;

import com.melsavia.android_melsavia_ble.SyncManager.ByteConverter;

import java.util.Arrays;

public class HeartWarning  extends Result {


    public int getEnable() {
        return enable;
    }

    public int getInterval() {
        return interval;
    }

    public int getThreshold_high() {
        return threshold_high;
    }

    public int getThreshold_low() {
        return threshold_low;
    }

    public int getTime_out() {
        return time_out;
    }

    private  int enable;
    private  int threshold_high;
    private  int threshold_low;
    private  int time_out;
    private  int interval;


    /**
     * Unlike HeartRateDetial.parse, this is an instance method. It overwrites this object's fields
     * and returns this, so new HeartWarning().parse(data) builds an instance in one expression.
     * Data needs at least 9 bytes, and each value is a one-byte slice passed through
     * ByteConverter.toInt.
     */
    public  HeartWarning parse(byte[] Data){
        setEnable(ByteConverter.toInt(Arrays.copyOfRange(Data, 4, 5)));
        setThreshold_high(ByteConverter.toInt(Arrays.copyOfRange(Data, 5, 6)));
        setThreshold_low(ByteConverter.toInt(Arrays.copyOfRange(Data, 6, 7)));
        setTime_out(ByteConverter.toInt(Arrays.copyOfRange(Data, 7, 8)));
        setInterval(ByteConverter.toInt(Arrays.copyOfRange(Data, 8, 9)));
        return this;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setThreshold_high(int threshold_high) {
        this.threshold_high = threshold_high;
    }

    public void setThreshold_low(int threshold_low) {
        this.threshold_low = threshold_low;
    }

    public void setTime_out(int time_out) {
        this.time_out = time_out;
    }
}
