/*
 * Carries one recorded track for upload, keyed by the user, the band and the start second.
 * toString() turns it into the request JSON.
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 上传 linksmart_gps 的轨迹：gps 为 [{"Lon","Lat","Alt","Time"}] 的 JSON 文本，start_time 为秒。
 * toString() 为上传的 JSON。
 */
public class SportGpsEntryModel {

    private int uid;
    private String band_name;
    private String band_num;
    private String app;
    /**
     * start_time is a long, unlike the int times in the other upload models, so a seconds count
     * goes out unchanged.
     */
    private long start_time;
    /**
     * gps is stored as text, so Gson writes it as one escaped string, e.g. [{"Lon":1}] becomes
     * "[{\"Lon\":1}]" inside the body.
     */
    private String gps;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }

    public String getBand_name() { return band_name; }
    public void setBand_name(String band_name) { this.band_name = band_name; }

    public String getBand_num() { return band_num; }
    public void setBand_num(String band_num) { this.band_num = band_num; }

    public void setApp(String app) { this.app = app; }
    public void setStart_time(long start_time) { this.start_time = start_time; }
    public void setGps(String gps) { this.gps = gps; }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
