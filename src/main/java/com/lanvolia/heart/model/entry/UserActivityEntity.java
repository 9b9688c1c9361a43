/*
 * Holds one day's action counts for upload. It is filled through setters and rendered to JSON by
 * toString().
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 上传 linksmart_stat_act 的一天操作统计：stat 为 ActEntity 的 JSON 数组文本。
 * toString() 为上传的 JSON。
 */
public class UserActivityEntity {

    private int uid;
    private int year;
    private int month;
    private int day;
    private String app;
    /**
     * stat is already JSON text, so it is nested as an escaped string value rather than as an
     * array.
     */
    private String stat;

    public void setUid(int uid) { this.uid = uid; }
    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setApp(String app) { this.app = app; }
    public void setStat(String stat) { this.stat = stat; }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
