/*
 * Reads, saves and filters the band's sport segments, and offers static helpers that merge sleep
 * segments into chart rows. listSports loads the segments, keeps those of one device and sorts
 * them newest first. findSportByDate reverses that day's slice into start order, and saveSport,
 * the F1P filter and the activity total all build on it. The chart helpers work as a pair:
 * accumulateSegment sums activity per buildSegmentKey key into a map the caller owns, then
 * fillSleepChart copies the entries out ordered by key. Only saveSport is synchronized.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.TbV3SportModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.SyncManager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.aiven.framework.controller.database.FinalDb;
import org.json.JSONObject;

/**
 * Store of the band's sport segments (TbV3SportModel, tb_v3_sport_data), plus the helpers that
 * merge sleep segments into chart entries. A segment is identified by device, date, start time and
 * sport type. FinalDb binds no values in its queries, so segments are picked by device and date
 * here.
 */
public class SleepChartHelper {
    private static SleepChartHelper instance;

    public static synchronized SleepChartHelper getInstance() {
        if (instance == null) {
            instance = new SleepChartHelper();
        }
        return instance;
    }

    private FinalDb getDb() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /** The device's segments, newest first (by date, then start time). */
    public List<TbV3SportModel> listSports(String deviceId) {
        List<TbV3SportModel> list = new ArrayList<TbV3SportModel>();
        // Rows of other devices are dropped, and all rows are dropped when deviceId is null.
        for (TbV3SportModel m : getDb().findAllByWhere(TbV3SportModel.class, null)) {
            if (deviceId != null && deviceId.equals(m.getBluetoothDeviceId())) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<TbV3SportModel>() {
            @Override
            public int compare(TbV3SportModel a, TbV3SportModel b) {
                // Sorts by date descending, then by start time descending. Long.compare and
                // Integer.compare avoid the overflow a subtraction could cause.
                return a.getDate() != b.getDate() ? Long.compare(b.getDate(), a.getDate())
                        : Integer.compare(b.getStart_time(), a.getStart_time());
            }
        });
        return list;
    }

    /**
     * A segment already stored (same start and type) is kept unless the new one ends later, which
     * replaces it; the replacement is uploaded again.
     */
    public synchronized void saveSport(TbV3SportModel model) {
        try {
            // The uid argument is not read by findSportByDate, so null is passed.
            for (TbV3SportModel old : findSportByDate(model.getDate(), null, model.getBluetoothDeviceId())) {
                if (old.getStart_time() == model.getStart_time() && old.getSport_type() == model.getSport_type()) {
                    // A new segment that ends no later than the stored one is discarded, and
                    // nothing is written.
                    if (old.getEnd_time() >= model.getEnd_time()) {
                        return;
                    }
                    // The shorter stored copy is deleted first so the longer one takes its place.
                    getDb().delete(old);
                }
            }
            getDb().save(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update(TbV3SportModel model) {
        try {
            getDb().update(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Uploads the session device's segments not marked uploaded (reserved "1"). */
    public void syncRecords() {
        String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        for (TbV3SportModel m : listSports(deviceId)) {
            // Anything other than "1", null included, counts as not uploaded. Such segments are
            // sent again on every call until they are marked.
            if (!"1".equals(m.getReserved())) {
                SyncManager2.getInstance().uploadSport(m);
            }
        }
    }

    /** The day's (yyyyMMdd) segments in start order. */
    public List<TbV3SportModel> findSportByDate(long date, String uid, String deviceId) {
        List<TbV3SportModel> list = new ArrayList<TbV3SportModel>();
        for (TbV3SportModel m : listSports(deviceId)) {
            if (m.getDate() == date) {
                // listSports is newest first, so inserting at the front reverses the order: starts
                // 600 then 480 become 480, 600.
                list.add(0, m);
            }
        }
        return list;
    }

    /**
     * F1/P bands rebuild segments from their minute data, so a start can appear with several
     * lengths: only the longest segment of each start and type is kept.
     */
    public List<TbV3SportModel> findSportByDateF1P(long date, String uid, String deviceId) {
        List<TbV3SportModel> list = new ArrayList<TbV3SportModel>();
        for (TbV3SportModel m : findSportByDate(date, uid, deviceId)) {
            TbV3SportModel kept = null;
            // The list holds at most one segment per start and type, so this scan finds zero or
            // one match.
            for (TbV3SportModel k : list) {
                if (k.getStart_time() == m.getStart_time() && k.getSport_type() == m.getSport_type()) {
                    kept = k;
                }
            }
            if (kept == null) {
                list.add(m);
            } else if (m.getEnd_time() > kept.getEnd_time()) {
                // The longer segment is swapped in at the same position, keeping start order. On
                // an equal end, the earlier segment stays.
                list.set(list.indexOf(kept), m);
            }
        }
        return list;
    }

    /** The segment's detail JSON as numbers: "step", "distance", "activity" and "count", 0 if absent. */
    public HashMap<String, Double> parseDetailData(String detailJson) {
        HashMap<String, Double> map = new HashMap<String, Double>();
        JSONObject json;
        try {
            // A null or unreadable string becomes an empty object, so all four keys come out as 0.
            json = new JSONObject(detailJson);
        } catch (Exception e) {
            json = new JSONObject();
        }
        for (String key : new String[]{"step", "distance", "activity", "count"}) {
            double v = json.optDouble(key, 0);
            // A NaN value is stored as 0 so callers can always sum the numbers.
            map.put(key, Double.isNaN(v) ? 0d : v);
        }
        return map;
    }

    /** Active minutes of the day: each segment's "activity", or its length when that is missing. */
    public int getActivityTime(long date, String uid, String deviceId) {
        int minutes = 0;
        for (TbV3SportModel m : findSportByDate(date, uid, deviceId)) {
            int activity = parseDetailData(m.getDetail_data()).get("activity").intValue();
            // With no activity value, start 480 and end 540 count 60 minutes. An end before the
            // start counts 0.
            minutes += activity > 0 ? activity : Math.max(0, m.getEnd_time() - m.getStart_time());
        }
        return minutes;
    }

    public int getActivity(long date, String uid, String deviceId) {
        return getActivityTime(date, uid, deviceId);
    }

    /** Key of a sleep segment; keys sort by start, then end. */
    public static Integer buildSegmentKey(int start, int end) {
        // Start 1380 and end 60 give 13800060. Keys order by start, then end, only while end stays
        // below 10000.
        return start * 10000 + end;
    }

    /** Adds a segment's activity to the entry of its key, creating the entry on first use. */
    @SuppressWarnings("unchecked")
    public static void accumulateSegment(Integer key, int activity, int start, int end, HashMap<Integer, Object> acc) {
        // The acc values must be HashMaps with an Integer "activity", or these casts throw.
        HashMap<String, Object> entry = (HashMap<String, Object>) acc.get(key);
        if (entry == null) {
            entry = new HashMap<String, Object>();
            entry.put("start_time", start);
            entry.put("end_time", end);
            entry.put("activity", 0);
            acc.put(key, entry);
        }
        // Segments sharing a key merge, and their activity adds up.
        entry.put("activity", (Integer) entry.get("activity") + activity);
    }

    /** Appends the accumulated segments in start order: "start_time", "end_time", "activity". */
    @SuppressWarnings("unchecked")
    public static void fillSleepChart(ArrayList<HashMap<String, Object>> out, HashMap<Integer, Object> acc) {
        // The TreeMap copy sorts keys ascending and leaves acc itself untouched. Entries are added
        // by reference, not copied.
        for (Object entry : new TreeMap<Integer, Object>(acc).values()) {
            out.add((HashMap<String, Object>) entry);
        }
    }
}
