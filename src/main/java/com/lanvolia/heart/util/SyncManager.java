package com.lanvolia.heart.util;

import android.os.Handler;
import android.os.Looper;

import com.melsavia.android_melsavia_ble.a.a.c;
import com.melsavia.android_melsavia_ble.a.a.e;
import com.melsavia.android_melsavia_ble.core.d;
import com.melsavia.android_melsavia_ble.model.IndexTable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.Notification;

/**
 * Drives the sync of the band's stored records: the index ranges (97 health 0x61, 98 GNSS 0x62,
 * 100 ECG 0x64) queued by BraceletService are asked for one at a time; each saved record
 * (onSyncPacket) moves the progress, sent as 1048656 {"value","progress","date","type"}; a range
 * is done at its last record, or after 10 s without one, and the next one is asked for.
 * ECG progress counts against the total announced with addTotal, the others per range.
 */
public class SyncManager {
    private static final long TIMEOUT = 10 * 1000;
    private static SyncManager instance;

    private final LinkedList<Map<String, Object>> queue = new LinkedList<Map<String, Object>>();
    private final Map<String, IndexTable.a> entities = new HashMap<String, IndexTable.a>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            next();
        }
    };
    private boolean syncing;
    private int currentType;
    private IndexTable.a current;
    private int rangeCount;
    private int total;
    private int received;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /** {"key": 97/98/100, "value": IndexTable.a}; the sync starts if none is running. */
    public void enqueueData(Map<String, Object> data) {
        synchronized (this) {
            queue.add(data);
        }
        startSync();
    }

    /** Remembers the range so the records of its day are counted against it. */
    public synchronized void addIndexEntity(IndexTable.a item, int key) {
        entities.put(cmdOf(key) + ":" + dateOf(item), item);
    }

    public synchronized boolean isSyncing() {
        return syncing;
    }

    public void startSync() {
        synchronized (this) {
            if (syncing || queue.isEmpty()) {
                return;
            }
            syncing = true;
        }
        next();
    }

    public void stopSync() {
        synchronized (this) {
            queue.clear();
            entities.clear();
            current = null;
            syncing = false;
        }
        handler.removeCallbacks(timeout);
        progress(false, 0, "", 0);
    }

    public synchronized void resetCounters() {
        total = 0;
        received = 0;
    }

    public synchronized void addTotal(int count) {
        total += count;
    }

    /** A record of type 0x61/0x62/0x64 was saved; seq is its index, date its day (yyyyMMdd). */
    public void onSyncPacket(int seq, int type, String date) {
        int percent;
        boolean done;
        synchronized (this) {
            IndexTable.a range = entities.get(type + ":" + date);
            if (type == 0x64) {
                received++;
                percent = total > 0 ? Math.min(100, received * 100 / total) : 0;
            } else {
                rangeCount++;
                int size = range == null ? 0 : range.e() - range.d();
                percent = size > 0 ? Math.min(100, rangeCount * 100 / size) : 0;
            }
            done = current != null && type == currentType && seq >= current.e() - 1
                    && (current.d() <= current.e() || seq < current.d());
        }
        handler.removeCallbacks(timeout);
        progress(true, percent, date, type);
        if (done) {
            next();
        } else {
            handler.postDelayed(timeout, TIMEOUT);
        }
    }

    /** Asks for the next queued range, or ends the sync when none is left. */
    private void next() {
        Map<String, Object> data;
        synchronized (this) {
            data = queue.poll();
            current = data == null ? null : (IndexTable.a) data.get("value");
            currentType = data == null ? 0 : cmdOf((Integer) data.get("key"));
            rangeCount = 0;
            if (data == null) {
                syncing = false;
            }
        }
        handler.removeCallbacks(timeout);
        if (data == null) {
            progress(false, 100, "", 0);
            return;
        }
        MelsaviaMyApplication app = MelsaviaMyApplication.sharedInstance();
        c.a().a(new e(app, d.a(app).requestRange(currentType, current)));
        handler.postDelayed(timeout, TIMEOUT);
    }

    private static int cmdOf(int key) {
        return key == 97 ? 0x61 : key == 98 ? 0x62 : 0x64;
    }

    private static String dateOf(IndexTable.a item) {
        return item.a() + DateUtils.padTwoDigits(item.b()) + DateUtils.padTwoDigits(item.c());
    }

    private static void progress(boolean syncing, int percent, String date, int type) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("value", syncing);
        map.put("progress", percent);
        map.put("date", date);
        map.put("type", type);
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048656, map));
    }
}
