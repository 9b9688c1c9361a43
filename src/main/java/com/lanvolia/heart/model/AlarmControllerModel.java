/*
 * Holds one reminder whose four fields are all set in the constructor and never changed
 * afterwards; only the title and the time are exposed through getters.
 */
package com.lanvolia.heart.model;

/**
 * 某天一项运动目标的提醒；time 为当天分钟数。
 */
public class AlarmControllerModel {

    private String title;
    /**
     * Minutes since midnight; 07:30 is 7 * 60 + 30 = 450.
     */
    private int time;
    private int groupId;
    private boolean isDefaultSport;

    public AlarmControllerModel(String title, int time, int groupId, boolean isDefaultSport) {
        this.title = title;
        this.time = time;
        this.groupId = groupId;
        this.isDefaultSport = isDefaultSport;
    }

    public String getTitle() { return title; }
    public int getTime() { return time; }
}
