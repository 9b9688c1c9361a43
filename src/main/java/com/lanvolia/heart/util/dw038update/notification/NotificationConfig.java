package com.lanvolia.heart.util.dw038update.notification;

import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PrefsUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The table of apps whose notifications go to the band: "MaxApp" holds the last index used, each
 * Integer index an app's package name. Kept as JSON in the preferences under "NOTIFICATION_APPS".
 */
public class NotificationConfig {
    public static final String REQUIRED_APP_FIRST = "com.android.mms";
    public static final String REQUIRED_APP_SECOND = "com.android.phone";
    private static final String KEY = "NOTIFICATION_APPS";
    private static NotificationConfig instance;

    public static synchronized NotificationConfig getInstance() {
        if (instance == null) {
            instance = new NotificationConfig();
        }
        return instance;
    }

    /** A fresh, changeable copy of the stored table (empty when none is stored). */
    public Map getAppMap() {
        Map<Object, Object> map = new HashMap<Object, Object>();
        try {
            JSONObject json = new JSONObject(PrefsUtil.getString2(MelsaviaMyApplication.sharedInstance(), KEY, "{}"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                if ("MaxApp".equals(key)) {
                    map.put(key, json.getInt(key));
                } else {
                    map.put(Integer.valueOf(key), json.getString(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    public void saveAppMap(Map appMap) {
        JSONObject json = new JSONObject();
        try {
            for (Object entry : appMap.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                json.put(String.valueOf(e.getKey()), e.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PrefsUtil.putString2(MelsaviaMyApplication.sharedInstance(), KEY, json.toString());
    }
}
