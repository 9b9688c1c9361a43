/*
 * Builds and sends one hourly heart-rate upload for each stored hour row of the session's
 * bracelet. It skips today, later days, and days already listed as done. uploadHeartRateDays reads
 * the done list once, walks the hour table in date order, turns each row into an entry through
 * toEntry, and hands that entry with its day to SyncManager2. recordDay adds a day to the list for
 * whichever device the session names at that moment.
 */
package com.lanvolia.heart.util;

import android.content.Context;

import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.entry.HeartRateHourEntryModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aiven.framework.controller.database.sqlite.DbModel;
import org.json.JSONArray;

/**
 * Upload of the hourly heart rate (linksmart_day_hr), one entry per stored hour of each finished
 * day not uploaded yet; a day is recorded as uploaded (recordDay) when the server accepts it.
 * The uploaded days are kept per device in the preferences under "HR_HOUR_DAYS".
 */
public class HeartRateDayStore {
    /**
     * Prefix of the per-device done list. The device id is appended, so each bracelet keeps its
     * own set of done days.
     */
    private static final String KEY = "HR_HOUR_DAYS";
    private static HeartRateDayStore instance;

    public static synchronized HeartRateDayStore getInstance() {
        if (instance == null) {
            instance = new HeartRateDayStore();
        }
        return instance;
    }

    public void uploadHeartRateDays(Context context) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String deviceId = session.getBluetoothDeviceId();
        // Without a bracelet id there is no key for the done list and no row can match, so nothing
        // is sent.
        if (CommonUtil.isNullOrEmpty(deviceId)) {
            return;
        }
        String today = DateUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd");
        List<String> done = SportDataCache.recordedDays(context, KEY + deviceId);
        String sql = "select * from tb_v3_heart_rate_hour_data order by year, month, day, hour";
        for (DbModel row : MelsaviaMyApplication.sharedInstance().getFinalDb().findDbModelListBySQL(sql)) {
            String day = row.getInt("year") + DateUtils.padTwoDigits(row.getInt("month"))
                    + DateUtils.padTwoDigits(row.getInt("day"));
            // Days are fixed-width yyyyMMdd strings, so string order is date order. Rows of today
            // or later fail the check, so only finished days are sent.
            if (!deviceId.equals(row.getString("bluetoothDeviceId")) || day.compareTo(today) >= 0
                    || done.contains(day)) {
                continue;
            }
            // One request per hour row: a day with 24 stored hours sends 24 entries, all tagged
            // with the same day string.
            SyncManager2.getInstance().uploadHeartRateHour(toEntry(row, session, context), day);
        }
    }

    /** Marks the day (yyyyMMdd) of the session's device as uploaded. */
    public synchronized void recordDay(String day, Context context) {
        SportDataCache.recordDay(context, KEY + MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), day);
    }

    /** hr_aver and hr_mid (median) of the hour's minute readings, 255 when there is none. */
    private HeartRateHourEntryModel toEntry(DbModel row, Session session, Context context) {
        List<Integer> readings = new ArrayList<Integer>();
        String minutes = row.getString("heartRateArray");
        try {
            JSONArray array = new JSONArray(minutes);
            for (int i = 0; i < array.length(); i++) {
                int v = array.optInt(i);
                // Only readings from 1 to 254 count. A value of 0, or of 255 and above, is left
                // out of both the average and the median.
                if (v > 0 && v < 255) {
                    readings.add(v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int sum = 0;
        for (int v : readings) {
            sum += v;
        }
        // Sorting only serves the median. The sum was taken first and does not depend on order.
        Collections.sort(readings);
        HeartRateHourEntryModel entry = new HeartRateHourEntryModel();
        entry.setUid(session.getUid());
        entry.setBand_num(CommonUtil.getDeviceVersion());
        entry.setBand_name(CommonUtil.getDeviceModel());
        entry.setApp(AppInfo.getAppName(context));
        entry.setYear(row.getInt("year"));
        entry.setMonth(row.getInt("month"));
        entry.setDay(row.getInt("day"));
        entry.setHour(row.getInt("hour"));
        // Rounded mean: readings 61 and 62 give 123 / 2 = 61.5, which rounds to 62.
        entry.setHr_aver(readings.isEmpty() ? 255 : Math.round((float) sum / readings.size()));
        // For an even count this takes the upper middle: sorted 60, 70, 80, 90 gives index 4 / 2 =
        // 2, so 80.
        entry.setHr_mid(readings.isEmpty() ? 255 : readings.get(readings.size() / 2));
        entry.setHr_data(minutes);
        return entry;
    }
}
