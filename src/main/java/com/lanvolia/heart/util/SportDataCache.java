package com.lanvolia.heart.util;

import android.content.Context;

import com.lanvolia.heart.model.TbV3SportTotalModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Upload of the day totals (linksmart_day_sport) of finished days not uploaded yet; a day is
 * recorded as uploaded (recordDay) when the server accepts it. The uploaded days are kept per
 * device in the preferences under "SPORT_DAYS".
 */
public class SportDataCache {
    private static final String KEY = "SPORT_DAYS";
    private static SportDataCache instance;

    public static synchronized SportDataCache getInstance() {
        if (instance == null) {
            instance = new SportDataCache();
        }
        return instance;
    }

    public void checkSportData(Context context) {
        String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        if (CommonUtil.isNullOrEmpty(deviceId)) {
            return;
        }
        long today = CommonUtil.parseLongOr(DateUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd"), 0);
        List<String> done = recordedDays(context, KEY + deviceId);
        List<TbV3SportTotalModel> totals = MelsaviaMyApplication.sharedInstance().getFinalDb()
                .findAllByWhere(TbV3SportTotalModel.class, null);
        for (TbV3SportTotalModel total : totals) {
            if (deviceId.equals(total.getBluetoothDeviceId()) && total.getDate() < today
                    && !done.contains(String.valueOf(total.getDate()))) {
                SyncManager2.getInstance().uploadSportDay(total);
            }
        }
    }

    /** Marks the day (yyyyMMdd) of the session's device as uploaded. */
    public synchronized void recordDay(String day, Context context) {
        recordDay(context, KEY + MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), day);
    }

    /** Adds the day to the list of days stored under the key. */
    static void recordDay(Context context, String key, String day) {
        List<String> days = recordedDays(context, key);
        if (!days.contains(day)) {
            days.add(day);
            PrefsUtil.putString2(context, key, new JSONArray(days).toString());
        }
    }

    /** The days stored under the key. */
    static List<String> recordedDays(Context context, String key) {
        List<String> days = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(PrefsUtil.getString2(context, key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                days.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return days;
    }
}
