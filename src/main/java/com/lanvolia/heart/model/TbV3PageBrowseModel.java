/*
 * Records one page visit; the constructor derives duration once and there are no setters, so it
 * never goes stale.
 */
package com.lanvolia.heart.model;

/**
 * 页面浏览记录，表 tb_v3_page_browse_data；date 为 yyyyMMdd。
 */
public class TbV3PageBrowseModel {

    private int id;
    private String pageName;
    private long startTime;
    private long endTime;
    private long duration;
    private long date;

    public TbV3PageBrowseModel() {
    }

    public TbV3PageBrowseModel(String pageName, long startTime, long endTime, long date) {
        this.pageName = pageName;
        this.startTime = startTime;
        this.endTime = endTime;
        // With start 1000 and end 4000, duration is 3000; an end before start gives a negative
        // value.
        this.duration = endTime - startTime;
        this.date = date;
    }

    @Override
    public String toString() {
        return pageName + " " + startTime + "-" + endTime + " " + duration + " " + date;
    }
}
