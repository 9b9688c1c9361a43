/*
 * Holds one heart-rate sport record decoded from a raw byte packet. The static parse reads fixed
 * offsets 9 through 40 into a sport type, start and end times, a total energy, and five parallel
 * groups of time, energy and heart-rate values. Each value is copied out as a slice with
 * Arrays.copyOfRange, converted with ByteConverter.toInt, and stored through its setter. The year,
 * month, day and index fields are not filled by parse, so callers set them afterwards. The rest of
 * the class is plain accessors and a toString.
 */
package com.melsavia.android_melsavia_ble.model;

import android.content.Context;

import com.melsavia.android_melsavia_ble.SyncManager.ByteConverter;

import java.util.Arrays;

public class HeartRateDetial extends Result {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to -1 rather than 0, and parse leaves it at that value until setIndex is called.
     */
    int index = -1;
    /**
     * The year, month and day fields are package-private and are never read from the packet, so
     * they stay 0 until their setters run.
     */
    int year;
    int month;
    int day;

    private int sport_type;
    private int start_time;
    private int end_time;
    /**
     * Holds the packet's energy value scaled down to tenths; parse shows how it is derived.
     */
    private float energy;
    private int r1Time;
    private int r2Time;
    private int r3Time;
    private int r4Time;
    private int r5Time;
    private float r1Energy;
    private float r2Energy;
    private float r3Energy;
    private float r4Energy;
    private float r5Energy;
    private int r1Hr;
    private int r2Hr;
    private int r3Hr;
    private int r4Hr;
    private int r5Hr;

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * The packet layout is: byte 9 is the sport type; bytes 10-11 and 12-13 are the start and end
     * times; bytes 14-15 are the total energy; bytes 16-25 are five 2-byte times; bytes 26-35 are
     * five 2-byte energies; bytes 36-40 are five 1-byte heart rates. Data should hold at least 41
     * bytes. With a shorter array, copyOfRange either pads a slice with zeros or throws once a
     * start offset passes the array length.
     */
    public static HeartRateDetial parse(byte[] Data, Context ctx) {
        HeartRateDetial detial = new HeartRateDetial();
        detial.setSport_type(ByteConverter.toInt(Arrays.copyOfRange(Data, 9, 10)));
        detial.setStart_time(ByteConverter.toInt(Arrays.copyOfRange(Data, 10, 12)));
        detial.setEnd_time(ByteConverter.toInt(Arrays.copyOfRange(Data, 12, 14)));
        // This turns the raw count into tenths rounded to one decimal. For example, a raw value of
        // 123 gives 123 * 0.1 = 12.3 (about 12.300000000000001 in double). Multiplying by 10 gives
        // about 123.00000000000001, Math.round gives 123, and dividing by 10.0 gives 12.3, which
        // is then cast to float.
        detial.setEnergy((float) ((Math.round(ByteConverter.toInt(Arrays.copyOfRange(Data, 14, 16)) * 0.1 * 10)) / 10.0));
        detial.setR1Time(ByteConverter.toInt(Arrays.copyOfRange(Data, 16, 18)));
        detial.setR2Time(ByteConverter.toInt(Arrays.copyOfRange(Data, 18, 20)));
        detial.setR3Time(ByteConverter.toInt(Arrays.copyOfRange(Data, 20, 22)));
        detial.setR4Time(ByteConverter.toInt(Arrays.copyOfRange(Data, 22, 24)));
        detial.setR5Time(ByteConverter.toInt(Arrays.copyOfRange(Data, 24, 26)));
        // The same tenths scaling as the total energy is applied to each of the five 2-byte energy
        // values at offsets 26 to 35.
        detial.setR1Energy((float) ((Math.round(ByteConverter.toInt(Arrays.copyOfRange(Data, 26, 28)) * 0.1 * 10)) / 10.0));
        detial.setR2Energy((float) ((Math.round(ByteConverter.toInt(Arrays.copyOfRange(Data, 28, 30)) * 0.1 * 10)) / 10.0));
        detial.setR3Energy((float) ((Math.round(ByteConverter.toInt(Arrays.copyOfRange(Data, 30, 32)) * 0.1 * 10)) / 10.0));
        detial.setR4Energy((float) ((Math.round(ByteConverter.toInt(Arrays.copyOfRange(Data, 32, 34)) * 0.1 * 10)) / 10.0));
        detial.setR5Energy((float) ((Math.round(ByteConverter.toInt(Arrays.copyOfRange(Data, 34, 36)) * 0.1 * 10)) / 10.0));
        // The heart rates are single-byte slices, unlike the 2-byte times and energies. The last
        // one reads index 40, which is why Data needs 41 bytes.
        detial.setR1Hr(ByteConverter.toInt(Arrays.copyOfRange(Data, 36, 37)));
        detial.setR2Hr(ByteConverter.toInt(Arrays.copyOfRange(Data, 37, 38)));
        detial.setR3Hr(ByteConverter.toInt(Arrays.copyOfRange(Data, 38, 39)));
        detial.setR4Hr(ByteConverter.toInt(Arrays.copyOfRange(Data, 39, 40)));
        detial.setR5Hr(ByteConverter.toInt(Arrays.copyOfRange(Data, 40, 41)));
        return detial;
    }

    public int getDay() {
        return day;
    }

    public int getEnd_time() {
        return end_time;
    }

    public float getEnergy() {
        return energy;
    }

    public int getIndex() {
        return index;
    }

    public int getMonth() {
        return month;
    }

    public float getR1Energy() {
        return r1Energy;
    }

    public int getR1Hr() {
        return r1Hr;
    }

    public int getR1Time() {
        return r1Time;
    }

    public float getR2Energy() {
        return r2Energy;
    }

    public int getR2Hr() {
        return r2Hr;
    }

    public int getR2Time() {
        return r2Time;
    }

    public float getR3Energy() {
        return r3Energy;
    }

    public int getR3Hr() {
        return r3Hr;
    }

    public int getR3Time() {
        return r3Time;
    }

    public float getR4Energy() {
        return r4Energy;
    }

    public int getR4Hr() {
        return r4Hr;
    }

    public int getR4Time() {
        return r4Time;
    }

    public float getR5Energy() {
        return r5Energy;
    }

    public int getR5Hr() {
        return r5Hr;
    }

    public int getR5Time() {
        return r5Time;
    }

    public int getSport_type() {
        return sport_type;
    }

    public int getStart_time() {
        return start_time;
    }

    public int getYear() {
        return year;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setEnd_time(int end_time) {
        this.end_time = end_time;
    }

    public void setEnergy(float energy) {
        this.energy = energy;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setR1Energy(float r1Energy) {
        this.r1Energy = r1Energy;
    }

    public void setR1Hr(int r1Hr) {
        this.r1Hr = r1Hr;
    }

    public void setR1Time(int r1Time) {
        this.r1Time = r1Time;
    }

    public void setR2Energy(float r2Energy) {
        this.r2Energy = r2Energy;
    }

    public void setR2Hr(int r2Hr) {
        this.r2Hr = r2Hr;
    }

    public void setR2Time(int r2Time) {
        this.r2Time = r2Time;
    }

    public void setR3Energy(float r3Energy) {
        this.r3Energy = r3Energy;
    }

    public void setR3Hr(int r3Hr) {
        this.r3Hr = r3Hr;
    }

    public void setR3Time(int r3Time) {
        this.r3Time = r3Time;
    }

    public void setR4Energy(float r4Energy) {
        this.r4Energy = r4Energy;
    }

    public void setR4Hr(int r4Hr) {
        this.r4Hr = r4Hr;
    }

    public void setR4Time(int r4Time) {
        this.r4Time = r4Time;
    }

    public void setR5Energy(float r5Energy) {
        this.r5Energy = r5Energy;
    }

    public void setR5Hr(int r5Hr) {
        this.r5Hr = r5Hr;
    }

    public void setR5Time(int r5Time) {
        this.r5Time = r5Time;
    }

    public void setSport_type(int sport_type) {
        this.sport_type = sport_type;
    }

    public void setStart_time(int start_time) {
        this.start_time = start_time;
    }

    public void setYear(int year) {
        this.year = year;
    }


    /**
     * Prints only the decoded packet fields; index, year, month and day are left out.
     */
    @Override
    public String toString() {
        return "HeartRateDetial [sport_type=" + sport_type + ", start_time="
                + start_time + ", end_time=" + end_time + ", energy=" + energy
                + ", r1Time=" + r1Time + ", r2Time=" + r2Time + ", r3Time="
                + r3Time + ", r4Time=" + r4Time + ", r5Time=" + r5Time
                + ", r1Energy=" + r1Energy + ", r2Energy=" + r2Energy
                + ", r3Energy=" + r3Energy + ", r4Energy=" + r4Energy
                + ", r5Energy=" + r5Energy + ", r1Hr=" + r1Hr + ", r2Hr="
                + r2Hr + ", r3Hr=" + r3Hr + ", r4Hr=" + r4Hr + ", r5Hr="
                + r5Hr + "]";
    }

}
