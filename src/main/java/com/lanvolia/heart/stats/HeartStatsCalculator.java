/*
 * Converts chart query rows into a fixed-length JSON series. The constructor keeps the rows, using
 * an empty list for null, and buildData sizes a slot array from the period type, maps each row's
 * x_point to a slot index and writes its rounded y_point there. Every slot without a matching row
 * keeps 0, and a later row with the same index overwrites an earlier one.
 */
package com.lanvolia.heart.stats;

import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.SportType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Turns HeartRateDao chart rows ("x_point", "y_point") into a chart series: a JSON array with one
 * slot per month of the year (12), day of the month (31) or day of the week (7, Monday first, the
 * rows' x_point being the weekday name), 0 where there is no row. Values are rounded; heart rates
 * depend neither on the value type nor on the unit flag.
 */
public class HeartStatsCalculator {
    public static final int TYPE_YEAR = 0;
    public static final int TYPE_MONTH = 1;
    public static final int TYPE_WEEK = 2;

    private final ArrayList<HashMap<String, Object>> rows;

    public HeartStatsCalculator(ArrayList<HashMap<String, Object>> rows, SportType sportType) {
        this.rows = rows == null ? new ArrayList<HashMap<String, Object>>() : rows;
    }

    public String buildData(int periodType, boolean targetFlag) {
        // Any period type other than TYPE_YEAR or TYPE_MONTH falls through to the 7-slot week
        // layout.
        long[] slots = new long[periodType == TYPE_YEAR ? 12 : periodType == TYPE_MONTH ? 31 : 7];
        ArrayList<String> weekdays = new ArrayList<String>();
        for (int i = 0; periodType == TYPE_WEEK && i < 7; i++) {
            // Weekday names are formatted the same way as the rows' x_point so indexOf can match
            // them; the day i days after the current week's first day labels slot i.
            weekdays.add(DateUtils.formatWeekday(DateUtils.getDateInWeek(DateUtils.getCurrentWeek(), i)));
        }
        for (HashMap<String, Object> row : rows) {
            String x = String.valueOf(row.get("x_point"));
            // Year and month x_point values are 1-based, so x_point "3" lands in slot 2;
            // unparsable text gives 0, then index -1, and the row is dropped.
            int index = periodType == TYPE_WEEK ? weekdays.indexOf(x) : CommonUtil.parseIntOr(x, 0) - 1;
            // Rows outside the slot range or without a numeric y_point are skipped; a y_point of
            // 72.5 is stored as 73.
            if (index >= 0 && index < slots.length && row.get("y_point") instanceof Number) {
                slots[index] = Math.round(((Number) row.get("y_point")).doubleValue());
            }
        }
        JSONArray array = new JSONArray();
        for (long v : slots) {
            array.put(v);
        }
        return array.toString();
    }
}
