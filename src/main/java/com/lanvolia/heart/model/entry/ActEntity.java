/*
 * Pairs an action id with how many times it was taken, and prints itself as JSON through Gson.
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 一个操作的计数：actId 操作编号，actOfNum 次数。
 */
public class ActEntity {

    private int actId;
    private int actOfNum;

    public ActEntity() {
    }

    public ActEntity(int actId, int actOfNum) {
        this.actId = actId;
        this.actOfNum = actOfNum;
    }

    public void setActId(int actId) { this.actId = actId; }

    public int getActOfNum() { return actOfNum; }
    public void setActOfNum(int actOfNum) { this.actOfNum = actOfNum; }

    @Override
    public String toString() {
        // Both private fields are written under their names, e.g. actId 5 and actOfNum 3 give
        // {"actId":5,"actOfNum":3}.
        return new Gson().toJson(this);
    }
}
