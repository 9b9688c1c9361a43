/*
 * Immutable pair of a kilometre index and a pace in seconds, set once in the constructor and only
 * read afterwards.
 */
package com.lanvolia.heart.model.entry;

/**
 * 每公里配速：distence 为第几公里，pace 为秒。
 */
public class PaceListEntry {

    private int distence;
    private int pace;

    public PaceListEntry(int distence, int pace) {
        this.distence = distence;
        this.pace = pace;
    }

    public int getDistence() { return distence; }
    public int getPace() { return pace; }
}
