/*
 * Reads and writes per-bracelet settings through PrefsUtil by prefixing each key with the device
 * id. It also parses the alarm and sit-reminder JSON that other screens store under fixed keys.
 * Every boolean getter ends in getBooleanOrDefault, with false as the default where none is given.
 */
package com.lanvolia.heart.util;

import android.content.Context;

import com.lanvolia.heart.model.AlarmModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Settings of one bracelet: each key is kept in the app's store under the device id. Several
 * names below are the same read or write.
 */
public class PreferenceUtil {

    private static String key(String deviceId, String key) {
        // Device "AB" and key "vibrate" give "AB_vibrate". A null device id is concatenated as the
        // text "null", so all such settings share one prefix.
        return deviceId + "_" + key;
    }

    public static boolean getBooleanOrDefault(Context context, String deviceId, String key, boolean def) {
        return PrefsUtil.getBoolean(context, key(deviceId, key), def);
    }

    public static boolean getBoolean(Context context, String deviceId, String key) {
        return getBooleanOrDefault(context, deviceId, key, false);
    }

    public static boolean getBoolean(Context context, String deviceId, String key, boolean def) {
        return getBooleanOrDefault(context, deviceId, key, def);
    }

    public static boolean getBoolean2(Context context, String deviceId, String key) {
        return getBoolean(context, deviceId, key);
    }

    public static boolean getFlag(Context context, String deviceId, String key) {
        return getBoolean(context, deviceId, key);
    }

    public static boolean getFlagOrDefault(Context context, String deviceId, String key, boolean def) {
        return getBooleanOrDefault(context, deviceId, key, def);
    }

    public static boolean getDeviceBoolean(Context context, String deviceId, String key, boolean def) {
        return getBooleanOrDefault(context, deviceId, key, def);
    }

    public static void putBoolean(Context context, String deviceId, String key, boolean value) {
        PrefsUtil.putBoolean(context, key(deviceId, key), value);
    }

    public static void putDeviceBoolean(Context context, String deviceId, String key, boolean value) {
        putBoolean(context, deviceId, key, value);
    }

    public static String getString(Context context, String deviceId, String key) {
        // A missing key reads as an empty string, never as null.
        return PrefsUtil.getString(context, key(deviceId, key), "");
    }

    public static void putDeviceString(Context context, String deviceId, String key, String value) {
        PrefsUtil.putString(context, key(deviceId, key), value);
    }

    /** The alarms AlarmSettingAct keeps for this device in "param_json"; empty when none. */
    public static ArrayList<AlarmModel> getAlarmList(Context context, String deviceId) {
        ArrayList<AlarmModel> list = new ArrayList<>();
        try {
            // param_json is a single object for all devices, in which each device id maps to its
            // alarm array.
            String json = PrefsUtil.getString(context, "param_json", "");
            if (CommonUtil.isNullOrEmpty(json)) {
                return list;
            }
            // optString returns an empty string for an absent device, and the text of a nested
            // array if one is stored, so both forms parse below.
            String data = new JSONObject(json).optString(deviceId);
            if (CommonUtil.isNullOrEmpty(data)) {
                return list;
            }
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not JSON objects are skipped.
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                AlarmModel model = new AlarmModel();
                // Fields are read as strings and then parsed, so a missing or non-numeric value
                // becomes 0.
                model.setAlarmId(CommonUtil.parseIntOr(item.optString("id"), 0));
                model.setHour(CommonUtil.parseIntOr(item.optString("hour"), 0));
                model.setMinute(CommonUtil.parseIntOr(item.optString("minute"), 0));
                model.setWeek(CommonUtil.parseIntOr(item.optString("week"), 0));
                list.add(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** The sit reminder SedentaryAct keeps for this device in "param_jiuzuo_json", or null. */
    public static AlarmModel getTimeRangeAlarm(Context context, String deviceId) {
        // Unlike the device settings, this key has no device prefix; the device id selects the
        // entry inside the JSON instead.
        String json = PrefsUtil.getString(context, "param_jiuzuo_json", "");
        if (CommonUtil.isNullOrEmpty(json)) {
            return null;
        }
        try {
            String data = new JSONObject(json).optString(deviceId);
            if (CommonUtil.isNullOrEmpty(data)) {
                return null;
            }
            JSONObject item = new JSONObject(data);
            AlarmModel model = new AlarmModel();
            // optInt returns 0 for a missing field, so an entry without hours gives a range of 0
            // to 0.
            model.setWeek(item.optInt("alerm_week_day"));
            model.setStartHour(item.optInt("START_HOUR"));
            model.setEndHour(item.optInt("END_HOUR"));
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
