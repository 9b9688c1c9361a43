package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 上传 linksmart_day_hr 的小时心率；hr_aver/hr_mid 为 255 表示无效。toString() 为上传的 JSON。
 */
public class HeartRateHourEntryModel {

    private int uid;
    private int hr_aver;
    private int hr_mid;
    private String band_name;
    private String band_num;

    public int getUid() { return uid; }
    public int getHr_aver() { return hr_aver; }
    public int getHr_mid() { return hr_mid; }
    public String getBand_name() { return band_name; }
    public String getBand_num() { return band_num; }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
