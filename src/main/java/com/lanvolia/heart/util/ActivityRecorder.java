/*
 * Keeps per-day counts of numbered user actions in preferences, stored as a Gson JSON map from
 * action code to ActEntity, and turns them into a UserActivityEntity report. recordActivity raises
 * a code's count, getActEntity reads it, and buildUserActivity runs the thirteen codes through
 * describeAct to build the report's stat string. An instance uses the date key taken in its
 * constructor for every read and write, so an instance kept past the end of the day keeps using
 * the earlier key.
 */
package com.lanvolia.heart.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.entry.ActEntity;
import com.lanvolia.heart.model.entry.UserActivityEntity;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecorder {

    // ids of the tracked user actions
    public int actCode1 = 1;
    public int actCode2 = 2;
    public int actCode3 = 3;
    public int actCode4 = 4;
    public int actCode5 = 5;
    public int actCode6 = 6;
    public int actCode7 = 7;
    public int actCode8 = 8;
    public int actCode9 = 9;
    public int actCode10 = 10;
    public int actCode11 = 11;
    public int actCode12 = 12;
    public int actCode13 = 13;

    String storageKey;

    public ActivityRecorder() {
        storageKey = String.valueOf(DateUtils.getDateKey());
    }

    /**
     * Static, so it does not use any instance's storageKey: it takes today's date key afresh,
     * passes it with 1 through DateUtils.buildKey and removes the preference stored under the
     * resulting key.
     */
    public static void resetRecords(Context context) {
        String storageKey = String.valueOf(DateUtils.getDateKey());
        String finalKey = DateUtils.buildKey(storageKey, 1);
        PrefsUtil.remove(context, finalKey);
    }

    /**
     * With nothing stored, saves a new map holding only this code at count 1. Otherwise it parses
     * the stored map, takes the code's count (0 if absent), adds one and saves the whole map.
     * Example: stored {3: count 2}, recordActivity(ctx, 3) saves count 3 for code 3.
     */
    public void recordActivity(Context context, int actCode) {
        ActEntity actEntity = new ActEntity(actCode, 0);

        Map<Integer, ActEntity> actEntityMap = new HashMap<>();

        String stored = PrefsUtil.getString2(context, storageKey, "");
        if (!CommonUtil.isNullOrEmpty(stored)) {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.enableComplexMapKeySerialization().create();
            actEntityMap = gson.fromJson(stored, new TypeToken<HashMap<Integer, ActEntity>>() {
            }.getType());
            ActEntity currEntity = actEntityMap.get(actCode);
            // A missing code is first saved at count 0, then raised to 1 and saved again below.
            if (currEntity == null) {
                actEntityMap.put(actCode, actEntity);
                GsonBuilder builder2 = new GsonBuilder();
                Gson gson2 = builder2.enableComplexMapKeySerialization().create();
                String jsonStr2 = gson2.toJson(actEntityMap);
                PrefsUtil.putString2(context, storageKey, jsonStr2);
            } else {
                actEntity = currEntity;
            }
            int actCount = actEntity.getActOfNum();
            actCount++;
            ActEntity newActEntity = new ActEntity(actCode, actCount);
            actEntityMap.put(actCode, newActEntity);
        } else {
            ActEntity newActEntity = new ActEntity(actCode, 1);
            actEntityMap.put(actCode, newActEntity);
        }

        GsonBuilder builder2 = new GsonBuilder();
        Gson gson2 = builder2.enableComplexMapKeySerialization().create();
        String jsonStr2 = gson2.toJson(actEntityMap);
        PrefsUtil.putString2(context, storageKey, jsonStr2);
    }

    /**
     * Returns the stored entity for actCode, or a new one with count 0, and also writes a missing
     * code to storage at count 0. Any exception while reading, parsing or writing is printed and
     * the zero-count entity is returned.
     */
    public ActEntity getActEntity(Context context, int actCode) {
        ActEntity actEntity = new ActEntity(actCode, 0);

        Map<Integer, ActEntity> actEntityMap = new HashMap<>();
        GsonBuilder builder;
        Gson gson;
        try {
            String stored = PrefsUtil.getString2(context, storageKey, "");
            builder = new GsonBuilder();
            gson = builder.enableComplexMapKeySerialization().create();
            actEntityMap = gson.fromJson(stored, new TypeToken<HashMap<Integer, ActEntity>>() {
            }.getType());
            ActEntity currEntity = actEntityMap.get(actCode);
            if (currEntity == null) {
                actEntityMap.put(actCode, actEntity);
                GsonBuilder builder2 = new GsonBuilder();
                gson = builder2.enableComplexMapKeySerialization().create();
                String jsonStr = gson.toJson(actEntityMap);
                PrefsUtil.putString2(context, storageKey, jsonStr);
            } else {
                actEntity = currEntity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return actEntity;
    }

    /**
     * When the uid is 0, SyncManager2.getInstance().fetchUid() is called and the uid is read from
     * the session again, so the report carries whatever the session holds after that call.
     */
    public UserActivityEntity buildUserActivity(Context context) {
        UserActivityEntity userActivityEntity = new UserActivityEntity();
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        int uid = session.getUid();
        if (uid == 0) {
            SyncManager2.getInstance().fetchUid();
        }
        userActivityEntity.setUid(session.getUid());
        userActivityEntity.setDay(DateUtils.getDay());
        userActivityEntity.setMonth(DateUtils.getMonth());
        userActivityEntity.setYear(DateUtils.getYear());

        userActivityEntity.setApp(AppInfo.getAppName(context));

        // Joins describeAct for codes 1 to 13, in order, with commas inside square brackets; each
        // call may also store a zero entry for a code that has none.
        String statJson = "[" + describeAct(context, actCode1) + "," + describeAct(context, actCode2) + "," +
                describeAct(context, actCode3) + "," + describeAct(context, actCode4) + "," + describeAct(context, actCode5)
                + "," + describeAct(context, actCode6) + "," + describeAct(context, actCode7) + "," +
                describeAct(context, actCode8) + "," + describeAct(context, actCode9) + "," + describeAct(context, actCode10)
                + "," + describeAct(context, actCode11) + "," + describeAct(context, actCode12) + "," +
                describeAct(context, actCode13) + "]";
        userActivityEntity.setStat(statJson);

        return userActivityEntity;
    }

    /**
     * Copies only the id and count of the stored entity into a fresh ActEntity and returns its
     * toString(), so ActEntity decides the text format.
     */
    public String describeAct(Context context, int actCode) {
        ActEntity actEntity = new ActEntity();
        actEntity.setActId(actCode);

        ActEntity currActEntity = getActEntity(context, actCode);
        int actNum = currActEntity.getActOfNum();
        actEntity.setActOfNum(actNum);

        return actEntity.toString();
    }
}
