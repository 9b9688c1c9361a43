/*
 * Records screen visits as rows of page, start, end and day, and uploads rows from earlier days.
 * Each visit is keyed by its owner object. startPage or savePageName stores the page,
 * saveStartTime stores the start, and saveEndTime puts the end time on the calling thread.
 * savePageRecord or flushPage, run on that same thread, removes the owner's entries and writes the
 * row. init groups the rows dated before today by day and sends each day's JSON array through
 * SyncManager2.
 */
package com.lanvolia.heart.util;

import com.lanvolia.heart.dao.PageBrowseStore;
import com.lanvolia.heart.model.TbV3PageBrowseModel;

import org.aiven.framework.controller.database.sqlite.DbModel;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Page-browse log: how long each screen (and each main tab) was shown, one row per visit in
 * tb_v3_page_browse_data, uploaded per day once the user has agreed (AUTHORIZATION). The owner
 * arguments may be a Runnable, so the end time travels with the thread that saves the row.
 */
public class PageTracker {

    /** The browse rows as the database holds them. */
    public static class Dao {
        public List<DbModel> findAll() {
            List<DbModel> list = PageBrowseStore.getInstance().queryAllPageBrowseSql();
            return list == null ? new ArrayList<DbModel>() : list;
        }
    }

    public static final Dao dao = new Dao();
    /** Today (yyyyMMdd) as of the last init. */
    public static String date = DateUtils.getToday();

    /** Each owner's page and start, so that the row saved is the page that owner left. */
    private static final Map<Object, String> PAGES = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    private static final Map<Object, Long> STARTS = Collections.synchronizedMap(new WeakHashMap<Object, Long>());
    /**
     * Held per thread and not keyed by owner, so saveEndTime and the matching save must run on the
     * same thread.
     */
    private static final ThreadLocal<Long> END = new ThreadLocal<>();

    public static boolean isEnabled() {
        return PrefsUtil.getBoolean(MelsaviaMyApplication.sharedInstance(), "AUTHORIZATION", false);
    }

    /** The main tabs (fragments directly in fragment.main) are tracked as pages of their own. */
    public static boolean isTrackedPage(String className) {
        String prefix = "com.lanvolia.heart.fragment.main.";
        // Only classes directly in the package match. For example, fragment.main.X passes, while
        // fragment.main.sub.X fails because a dot follows the prefix.
        return className != null && className.startsWith(prefix) && className.indexOf('.', prefix.length()) < 0;
    }

    public static void savePageName(String pageName, Object owner) {
        PAGES.put(owner, pageName);
    }

    public static void startPage(String pageName, Object owner) {
        PAGES.put(owner, pageName);
    }

    public static void saveStartTime(long time, Object owner) {
        STARTS.put(owner, time);
    }

    public static void saveEndTime(long time, Object owner) {
        END.set(time);
    }

    public static void savePageRecord(Object owner) {
        save(owner);
    }

    public static void flushPage(Object owner) {
        save(owner);
    }

    private static void save(Object owner) {
        String page = PAGES.remove(owner);
        Long start = STARTS.remove(owner);
        Long end = END.get();
        // The end time is cleared before any check, so a stale end never carries over to the next
        // save on this thread.
        END.remove();
        // A visit is dropped if it has no page, no start or a start of 0 or less, no end or an end
        // before its start, or no user consent. Its map entries are removed either way.
        if (page == null || start == null || start <= 0 || end == null || end < start || !isEnabled()) {
            return;
        }
        // A row belongs to the day of its start, so a visit that runs past midnight counts for the
        // earlier day.
        long day = Long.parseLong(DateUtils.formatDate(start, "yyyyMMdd"));
        PageBrowseStore.getInstance().savePageBrowse(new TbV3PageBrowseModel(page, start, end, day));
    }

    /** Sets today's date and uploads the rows of earlier days, one request per day. */
    public static void init() {
        date = DateUtils.getToday();
        if (!isEnabled()) {
            return;
        }
        // Insertion order keeps the days in the order their first rows come back from the
        // database.
        Map<String, JSONArray> days = new LinkedHashMap<>();
        for (DbModel row : dao.findAll()) {
            String day = row.getString("date");
            // Rows of today or a later day are held back; yyyyMMdd strings compare in date order.
            if (day == null || day.compareTo(date) >= 0) {
                continue;
            }
            if (!days.containsKey(day)) {
                days.put(day, new JSONArray());
            }
            // Each row is sent as a JSON object holding all its columns.
            days.get(day).put(new JSONObject(row.getDataMap()));
        }
        for (Map.Entry<String, JSONArray> e : days.entrySet()) {
            SyncManager2.getInstance().uploadBrowse(e.getValue().toString(), e.getKey());
        }
    }
}
