/*
 * Keeps hourly heart rate rows and turns them into year, month, week and day chart maps. Every
 * read goes through hours(), which loads the table ordered by date and hour and keeps only the
 * given device's rows. The year, month and week methods then drop each row into a slot array with
 * accumulate(), where slot[0] is a running sum and slot[1] a count, and averages() rounds each
 * slot into the output series. saveHeartRateHour deletes matching rows before it saves, so saves
 * made through it leave at most one row per device and hour. Saves are synchronized on the
 * singleton; reads are not.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.TbV3HeartRateHourModel;
import com.lanvolia.heart.util.HeartType;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;
import org.json.JSONArray;

/**
 * Store of the band's hourly heart rate (TbV3HeartRateHourModel: the hour's average and its 60
 * per-minute values), one row per device and hour, and the chart series built from it: averages
 * over the minute readings. Values 0 and 255 mean "no reading" and are left out of every average. FinalDb binds no values in raw
 * SQL, so rows are read by column and picked by device and date here.
 */
public class HeartDataDao {
    /**
     * Raw SQL reads this table by name, so it must be the table FinalDb saves
     * TbV3HeartRateHourModel into, or reads will never see saved rows.
     */
    private static final String TABLE = "tb_v3_heart_rate_hour_data";
    private static HeartDataDao instance;

    /**
     * Lazy singleton; synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized HeartDataDao getInstance() {
        if (instance == null) {
            instance = new HeartDataDao();
        }
        return instance;
    }

    /**
     * Fetched from the application on every call rather than held in a field.
     */
    private FinalDb getDb() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /** A later record of the same device and hour replaces the stored one. */
    public synchronized void saveHeartRateHour(TbV3HeartRateHourModel model) {
        try {
            // Only the key columns are needed here. Every matching row is deleted, so duplicates
            // stored earlier are all removed, not just the first.
            for (DbModel row : hours(model.getBluetoothDeviceId(), false)) {
                if (row.getInt("year") == model.getYear() && row.getInt("month") == model.getMonth()
                        && row.getInt("day") == model.getDay() && row.getInt("hour") == model.getHour()) {
                    getDb().deleteById(TbV3HeartRateHourModel.class, row.getInt("id"));
                }
            }
            // Failures are only printed, and the caller gets no signal. A failure after the
            // deletes leaves that hour with no row at all.
            getDb().save(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveHourRecord(TbV3HeartRateHourModel model) {
        saveHeartRateHour(model);
    }

    /** "heart_data_y": the 12 monthly averages of the year. */
    public HashMap<String, String> getYearHeartData(int year, String uid, String deviceId) {
        // One slot per month: acc[i][0] sums readings and acc[i][1] counts them. Month 1..12 maps
        // to index 0..11, and accumulate drops any other month.
        int[][] acc = new int[12][2];
        for (DbModel row : hours(deviceId, true)) {
            if (row.getInt("year") == year) {
                accumulate(acc, row.getInt("month") - 1, row);
            }
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("heart_data_y", averages(acc).toString());
        return map;
    }

    /** "heart_data_x": the days 1..n of the month, "heart_data_y": their daily averages. */
    public HashMap<String, String> getMonthHeartData(int year, int month, String uid, String deviceId) {
        // clear() removes the current time fields so only the set date counts. The month is
        // 1-based here and 0-based in Calendar, so a February gives 28 or 29 slots.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int[][] acc = new int[days][2];
        JSONArray x = new JSONArray();
        for (int i = 1; i <= days; i++) {
            x.put(String.valueOf(i));
        }
        for (DbModel row : hours(deviceId, true)) {
            if (row.getInt("year") == year && row.getInt("month") == month) {
                accumulate(acc, row.getInt("day") - 1, row);
            }
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("heart_data_x", x.toString());
        map.put("heart_data_y", averages(acc).toString());
        return map;
    }

    /** "heart_data_y": the daily averages of the 7 days from startTime (yyyyMMdd). */
    public HashMap<String, String> getWeekHeartData(int year, int startTime, String uid, String deviceId) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // startTime / 10000 gives the year, / 100 % 100 the month and % 100 the day. The month is
        // shifted to Calendar's 0-based value.
        c.set(startTime / 10000, startTime / 100 % 100 - 1, startTime % 100);
        ArrayList<Long> dates = new ArrayList<Long>();
        for (int i = 0; i < 7; i++) {
            // Builds each day back into a yyyyMMdd number to match dateOf(). Calendar.add rolls
            // over month and year ends, so a week may span two months.
            dates.add((long) (c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        int[][] acc = new int[7][2];
        for (DbModel row : hours(deviceId, true)) {
            // indexOf returns -1 for rows outside the week, and accumulate ignores that index.
            accumulate(acc, dates.indexOf(dateOf(row)), row);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("heart_data_y", averages(acc).toString());
        return map;
    }

    /** Every minute reading of the day (yyyyMMdd), keyed "H:M"; hours without minutes give "H:0". */
    public HashMap<String, Object> getDayHeartData(long date, String uid, String deviceId, HeartType heartType) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (DbModel row : hours(deviceId, true)) {
            if (dateOf(row) != date) {
                continue;
            }
            int hour = row.getInt("hour");
            try {
                // Each array position is taken as the minute of the hour, so index m becomes the
                // key "hour:m".
                JSONArray minutes = new JSONArray(row.getString("heartRateArray"));
                boolean found = false;
                for (int m = 0; m < minutes.length(); m++) {
                    int v = minutes.optInt(m);
                    if (valid(v)) {
                        map.put(hour + ":" + m, v);
                        found = true;
                    }
                }
                // The hour's average stands in only when no minute value is valid.
                if (!found && valid(row.getInt("avgHr"))) {
                    map.put(hour + ":0", row.getInt("avgHr"));
                }
            } catch (Exception e) {
                if (valid(row.getInt("avgHr"))) {
                    map.put(hour + ":0", row.getInt("avgHr"));
                }
            }
        }
        return map;
    }

    private List<DbModel> hours(String deviceId, boolean withMinutes) {
        // The ordering returns rows chronologically. heartRateArray is selected only when a caller
        // needs the minutes. A null deviceId matches no row, which gives an empty list.
        String sql = "select id, bluetoothDeviceId, year, month, day, hour, avgHr"
                + (withMinutes ? ", heartRateArray" : "") + " from " + TABLE + " order by year, month, day, hour";
        List<DbModel> rows = new ArrayList<DbModel>();
        for (DbModel row : getDb().findDbModelListBySQL(sql)) {
            if (deviceId != null && deviceId.equals(row.getString("bluetoothDeviceId"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static long dateOf(DbModel row) {
        // The 10000L forces long arithmetic. Month 3 and day 5 add 305 to year * 10000, giving the
        // same yyyyMMdd number that callers pass.
        return row.getInt("year") * 10000L + row.getInt("month") * 100 + row.getInt("day");
    }

    private static boolean valid(int hr) {
        return hr > 0 && hr < 255;
    }

    /** Adds the hour's minute readings (its average when it has none) to the slot. */
    private static void accumulate(int[][] acc, int index, DbModel row) {
        // Rows that fall outside the requested period are dropped here.
        if (index < 0 || index >= acc.length) {
            return;
        }
        // The count is taken before the minutes are added. If it has not changed afterwards, no
        // minute was valid, and the average then counts once, as a single reading. For example,
        // minutes 60, 70 and 80 give sum 210 and count 3, while an hour with no valid minute and
        // avgHr 72 gives sum 72 and count 1.
        int count = acc[index][1];
        JSONArray minutes;
        try {
            minutes = new JSONArray(row.getString("heartRateArray"));
        } catch (Exception e) {
            minutes = new JSONArray();
        }
        for (int m = 0; m < minutes.length(); m++) {
            add(acc[index], minutes.optInt(m));
        }
        if (count == acc[index][1]) {
            add(acc[index], row.getInt("avgHr"));
        }
    }

    private static void add(int[] slot, int hr) {
        if (valid(hr)) {
            slot[0] += hr;
            slot[1]++;
        }
    }

    private static JSONArray averages(int[][] acc) {
        JSONArray y = new JSONArray();
        for (int[] a : acc) {
            // Empty slots show 0. Otherwise the float average is rounded, e.g. 211 / 3 = 70.33
            // gives 70.
            y.put(a[1] == 0 ? 0 : Math.round((float) a[0] / a[1]));
        }
        return y;
    }
}
