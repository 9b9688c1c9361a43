/*
 * Holds reminder periods that callers add as Item objects to the list getList returns.
 */
package com.melsavia.android_melsavia_ble.model;

import java.util.ArrayList;
import java.util.List;

/** Sedentary reminder periods (0x17), one 6-byte item each. */
public class SedentaryInfo extends Result {

    public static int CALLBACK_ITEM_COUNT = 1;

    private final List<Item> list = new ArrayList<>();

    public List<Item> getList() {
        return list;
    }

    /**
     * Item is an inner, non-static class, so each instance needs an enclosing SedentaryInfo,
     * created as info.new Item().
     */
    public class Item {
        private int startHour, startMin, endHour, endMin, status;

        public void setStartHour(int startHour) { this.startHour = startHour; }
        public void setStartMin(int startMin) { this.startMin = startMin; }
        public void setEndHour(int endHour) { this.endHour = endHour; }
        public void setEndMin(int endMin) { this.endMin = endMin; }
        public void setStatus(int status) { this.status = status; }
    }
}
