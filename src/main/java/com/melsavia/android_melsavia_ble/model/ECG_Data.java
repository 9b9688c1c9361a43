/*
 * Decodes one ECG packet into a sequence number, a timestamp and up to 60 raw samples. Bytes 5–6
 * hold the sequence number and bytes 7–12 hold year, month, day, hour, minute and second. Samples
 * follow from byte 13, two bytes each. The packet stores year as an offset from 2000 and day as
 * zero-based, so parse shifts them. parse returns this; getters and setters expose the fields.
 */
package com.melsavia.android_melsavia_ble.model;

import com.melsavia.android_melsavia_ble.SyncManager.ByteConverter;

import java.util.Arrays;

public class ECG_Data extends Result {

    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int second;
    private int seq;
    private int[] ecg_raw_data;

    public ECG_Data parse(byte[] value){
        seq = ByteConverter.bytesToInt(Arrays.copyOfRange(value, 5, 5 + 2));
        year = ByteConverter.bytesToInt(Arrays.copyOfRange(value, 7, 7 + 1)) + 2000;
        month = ByteConverter.bytesToInt(Arrays.copyOfRange(value, 8, 8 + 1)) + 1;// start with 0
        // Day is zero-based in the packet too, so 1 is added.
        day = ByteConverter.bytesToInt(Arrays.copyOfRange(value, 9, 9 + 1)) + 1;
        hour = ByteConverter.bytesToInt(Arrays.copyOfRange(value, 10, 10 + 1));
        min = ByteConverter.bytesToInt(Arrays.copyOfRange(value, 11, 11 + 1));
        second = ByteConverter.bytesToInt(Arrays.copyOfRange(value, 12, 12 + 1));
        // Fixed at 60 slots; samples the packet does not reach stay 0.
        ecg_raw_data = new int[60];
        for (int i = 0; i < ecg_raw_data.length; i++) {
            // Sample i spans bytes 13+2i and 14+2i, so a full packet needs 133 bytes; a 43-byte
            // packet fills samples 0 to 14, since i=15 would need 45.
            if (value.length >= 13 +i *2 + 2) {
                // The two-byte value is read as a short and widened to int.
                int ecg_raw_data_i = ByteConverter.bytesToShort(Arrays.copyOfRange(value, 13 +i * 2, 13 +i * 2 + 2));
                ecg_raw_data[i] = ecg_raw_data_i;
            }

        }
        return this;
    }

    /**
     * Returns the stored array itself, so a caller's edits change this object's samples.
     */
    public int[] getEcg_raw_data() {
        return ecg_raw_data;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }

    public int getMonth() {
        return month;
    }

    public int getSecond() {
        return second;
    }

    public int getSeq() {
        return seq;
    }

    public int getYear() {
        return year;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setEcg_raw_data(int[] ecg_raw_data) {
        this.ecg_raw_data = ecg_raw_data;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
