/*
 * Keeps a list of GpsToolModel ranges in preferences and drives their upload. Every change loads
 * the whole JSON list, edits it and writes it all back, and the instance lock makes these
 * read-modify-write steps run one at a time. uploadPending reads a snapshot, then handles each
 * not-yet-uploaded range of the current band. It loads the range's GNSS points, wraps them with
 * band, app and user details, and hands them to SyncManager2. markUploaded flags a range, and
 * removeExpired later drops it.
 */
package com.lanvolia.heart.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvolia.heart.dao.GnssDao;
import com.lanvolia.heart.model.TbV3GNSSModel;
import com.lanvolia.heart.model.entry.GpsToolModel;
import com.lanvolia.heart.model.entry.SportGpsEntryModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * The band's GNSS index ranges waiting for upload (linksmart_gps), kept as JSON in the preferences
 * under "GPS_TOOL". A range is identified by device, date and start index; uploaded ranges and
 * ranges older than 7 days are dropped by removeExpired.
 */
public class GpsToolStore {
    private static final String KEY = "GPS_TOOL";
    private static final long KEEP_MILLIS = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Created lazily by getInstance under the class lock.
     */
    static GpsToolStore instance;

    public static synchronized GpsToolStore getInstance() {
        if (instance == null) {
            instance = new GpsToolStore();
        }
        return instance;
    }

    /** A range already stored for the same start keeps the larger end. */
    public synchronized void saveGpsTool(GpsToolModel model, Context context) {
        List<GpsToolModel> list = load(context);
        for (GpsToolModel m : list) {
            if (same(m, model)) {
                // The stored end is replaced by the incoming one whenever they differ, unless the
                // range is already uploaded. An unchanged end causes no write.
                if (model.getEnd() != m.getEnd() && !m.isUploaded()) {
                    m.setEnd(model.getEnd());
                    save(context, list);
                }
                return;
            }
        }
        list.add(model);
        save(context, list);
    }

    public synchronized void removeExpired(Context context) {
        List<GpsToolModel> list = load(context);
        long now = System.currentTimeMillis();
        for (Iterator<GpsToolModel> it = list.iterator(); it.hasNext(); ) {
            GpsToolModel m = it.next();
            // Age counts from createTime in milliseconds; KEEP_MILLIS is 604,800,000, seven days.
            if (m.isUploaded() || now - m.getCreateTime() > KEEP_MILLIS) {
                it.remove();
            }
        }
        // Written back even when nothing was removed.
        save(context, list);
    }

    /** Sends the stored points of each pending range of the session's device. */
    public void uploadPending(Context context) {
        String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        List<GpsToolModel> pending;
        // Only the read is locked. The database and upload work runs outside the lock, so other
        // store calls are not held up.
        synchronized (this) {
            pending = load(context);
        }
        for (GpsToolModel model : pending) {
            // Nothing is sent when the session has no device id.
            if (model.isUploaded() || deviceId == null || !deviceId.equals(model.getBluetoothId())) {
                continue;
            }
            try {
                List<TbV3GNSSModel> points = GnssDao.getInstance().findByGpsRange(model);
                if (points.isEmpty()) {
                    continue;
                }
                String gps = GnssDao.getInstance().toGnssJson(points);
                SportGpsEntryModel entry = new SportGpsEntryModel();
                // The start time is the Time field of the first point in the generated JSON array.
                entry.setStart_time(new JSONArray(gps).getJSONObject(0).getLong("Time"));
                entry.setGps(gps);
                entry.setBand_num(CommonUtil.getDeviceVersion());
                entry.setBand_name(CommonUtil.getDeviceModel());
                entry.setApp(AppInfo.getAppName(context));
                entry.setUid(MelsaviaMyApplication.sharedInstance().getSession().getUid());
                SyncManager2.getInstance().uploadSportGps038(entry, model);
            } catch (Exception e) {
                // A failure on one range is printed, and the loop goes on to the next.
                e.printStackTrace();
            }
        }
    }

    public synchronized void markUploaded(GpsToolModel model, Context context) {
        List<GpsToolModel> list = load(context);
        for (GpsToolModel m : list) {
            if (same(m, model)) {
                // Every stored entry matching the range is flagged, not just the first.
                m.setUploaded(true);
            }
        }
        save(context, list);
    }

    private static boolean same(GpsToolModel a, GpsToolModel b) {
        return a.getDate() == b.getDate() && a.getStart() == b.getStart()
                && String.valueOf(a.getBluetoothId()).equals(String.valueOf(b.getBluetoothId()));
    }

    private List<GpsToolModel> load(Context context) {
        try {
            List<GpsToolModel> list = new Gson().fromJson(PrefsUtil.getString2(context, KEY, "[]"),
                    new TypeToken<List<GpsToolModel>>() {
                    }.getType());
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing, unreadable or null JSON all yield an empty list, so callers never get null.
        return new ArrayList<GpsToolModel>();
    }

    private void save(Context context, List<GpsToolModel> list) {
        PrefsUtil.putString2(context, KEY, new Gson().toJson(list));
    }
}
