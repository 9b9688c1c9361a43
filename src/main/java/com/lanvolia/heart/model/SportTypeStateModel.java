/*
 * Pairs a sport type with a flag saying whether its goal is met; both values are fixed at
 * construction, since the class has no setters.
 */
package com.lanvolia.heart.model;

import com.lanvolia.heart.util.SportNewType;

/**
 * 一种运动类型及其当天目标是否完成。
 */
public class SportTypeStateModel {

    private SportNewType mSportNewType;
    private boolean compleate;

    public SportTypeStateModel(SportNewType sportNewType, boolean compleate) {
        this.mSportNewType = sportNewType;
        this.compleate = compleate;
    }

    public SportNewType getmSportNewType() { return mSportNewType; }
    public boolean isCompleate() { return compleate; }
}
