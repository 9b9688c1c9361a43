/*
 * Decodes one minute of health data through the static parse into fields that are fixed
 * afterwards, keeping the whole packet as hex in cmd. Unlike most decoders here it does its own
 * date arithmetic instead of calling Result.date, so it has no special case for an all-FF date.
 * Only year, month and day have setters.
 */
package com.melsavia.android_melsavia_ble.model;

import com.melsavia.android_melsavia_ble.utils.HexUtils;

/**
 * One minute of health data (0x61 with byte 4 = 1), laid out like ECG_Data up to byte 12: seq
 * 5-6, year - 2000, month and day from 0 at 7-9 (FF month/day read as 256), hour, min, second
 * 10-12; then ctrl 13, data_type 14, sport_type 15, state_type 16, steps 17-18, distance 19-20,
 * calories 21-22, min/max/avg bpm 23-25, level 26, sdnn, lf, hf, lf/hf 2 bytes each from 27,
 * bpm_hr, sbp, dbp, bpm 35-38, fatigue 39, pre_minutes 40, reserve 41. cmd is the whole packet
 * in hex.
 */
public class HealthMinData extends Result {

    private int ctrl, seq, year, month, day, hour, min, second, data_type, sport_type, state_type,
            step, min_bpm, max_bpm, avg_bpm, level, sdnn, lf, hf, lf_hf, bpm_hr, sbp, dbp, bpm,
            pre_minutes, reserve;
    private float calorie, distance, fatigue;
    private String cmd;

    /**
     * The last read starts at byte 41, so the packet needs at least 41 bytes; a 41-byte packet
     * gives reserve 0 through Result.u's zero padding, while a shorter one makes
     * Arrays.copyOfRange throw.
     */
    public static HealthMinData parse(byte[] data) {
        HealthMinData m = new HealthMinData();
        m.seq = u(data, 5, 2);
        // Offsets are applied inline: a raw year byte of n becomes 2000 + n, and raw month and day
        // bytes of 0 both become 1.
        m.year = u(data, 7, 1) + 2000;
        m.month = u(data, 8, 1) + 1;
        m.day = u(data, 9, 1) + 1;
        m.hour = u(data, 10, 1);
        m.min = u(data, 11, 1);
        m.second = u(data, 12, 1);
        m.ctrl = u(data, 13, 1);
        m.data_type = u(data, 14, 1);
        m.sport_type = u(data, 15, 1);
        m.state_type = u(data, 16, 1);
        m.step = u(data, 17, 2);
        // distance, calorie and fatigue are floats filled from integer reads, so they hold whole
        // numbers only.
        m.distance = u(data, 19, 2);
        m.calorie = u(data, 21, 2);
        m.min_bpm = u(data, 23, 1);
        m.max_bpm = u(data, 24, 1);
        m.avg_bpm = u(data, 25, 1);
        m.level = u(data, 26, 1);
        m.sdnn = u(data, 27, 2);
        m.lf = u(data, 29, 2);
        m.hf = u(data, 31, 2);
        m.lf_hf = u(data, 33, 2);
        m.bpm_hr = u(data, 35, 1);
        m.sbp = u(data, 36, 1);
        m.dbp = u(data, 37, 1);
        m.bpm = u(data, 38, 1);
        m.fatigue = u(data, 39, 1);
        m.pre_minutes = u(data, 40, 1);
        m.reserve = u(data, 41, 1);
        // Converts the whole array, not just the parsed bytes, so any trailing bytes past 41 also
        // appear in cmd.
        m.cmd = HexUtils.toHex(data);
        return m;
    }

    public int getCtrl() { return ctrl; }
    public int getSeq() { return seq; }
    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public int getHour() { return hour; }
    public int getMin() { return min; }
    public int getSecond() { return second; }
    public int getData_type() { return data_type; }
    public int getSport_type() { return sport_type; }
    public int getState_type() { return state_type; }
    public int getStep() { return step; }
    public float getDistance() { return distance; }
    public float getCalorie() { return calorie; }
    public int getReserve() { return reserve; }
    public int getMin_bpm() { return min_bpm; }
    public int getMax_bpm() { return max_bpm; }
    public int getAvg_bpm() { return avg_bpm; }
    public int getLevel() { return level; }
    public int getSdnn() { return sdnn; }
    public int getLf() { return lf; }
    public int getHf() { return hf; }
    public int getLf_hf() { return lf_hf; }
    public int getBpm_hr() { return bpm_hr; }
    public int getSbp() { return sbp; }
    public int getDbp() { return dbp; }
    public int getBpm() { return bpm; }
    public String getCmd() { return cmd; }
    public float getFatigue() { return fatigue; }
    public int getPre_minutes() { return pre_minutes; }
}
