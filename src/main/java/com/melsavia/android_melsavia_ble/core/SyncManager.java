/*
 * One shared instance whose flags and per-type rows callers fill as a sync proceeds: setSyncing
 * marks a sync, the setters record each type's announced range, the finish calls close each type,
 * and mark keeps the last record index. syncDataInfo is on only from a prepareSync during a sync
 * until finishSyncC or the end of the sync.
 */
package com.melsavia.android_melsavia_ble.core;

/**
 * The SDK's sync bookkeeping: whether a sync runs, the record ranges the band announced in its
 * 0x08 summary (start, range, end for 0x28, 0x51 and 0x53) and the last record seen of each.
 */
public class SyncManager {

    private static final SyncManager instance = new SyncManager();

    private boolean syncing;
    private boolean syncDataInfo;
    private int syncState;
    // [type][start, range, end, last index, last undated (0/1), closed (0/1)], type 0x28, 0x51, 0x53
    private final int[][] ranges = new int[3][6];

    public static SyncManager getInstance() {
        return instance;
    }

    void setSyncing(boolean syncing) {
        this.syncing = syncing;
        // Ending a sync also ends any summary that is being collected.
        if (!syncing) {
            syncDataInfo = false;
        }
    }

    public boolean isSyncing() {
        return syncing;
    }

    public boolean isSyncDataInfo() {
        return syncDataInfo;
    }

    /** A day packet during a sync opens the collection of the summary that follows. */
    public void prepareSync() {
        syncDataInfo = syncing;
    }

    public void clearSyncFlags() {
        // Forgets the last record of each type but keeps the announced ranges and the closed
        // marks.
        for (int[] r : ranges) {
            r[3] = 0;
            r[4] = 0;
        }
        syncState = 0;
    }

    public void setSyncState(int state) {
        syncState = state;
    }

    public void beginSyncBatch() {
        for (int[] r : ranges) {
            // Zeroes every column of all three rows, ranges and marks alike, for a fresh summary.
            java.util.Arrays.fill(r, 0);
        }
    }

    public void setStart28(int v) { ranges[0][0] = v; }
    public void setRange28(int v) { ranges[0][1] = v; }
    public void setEnd28(int v) { ranges[0][2] = v; }
    public void setStart51(int v) { ranges[1][0] = v; }
    public void setRange51(int v) { ranges[1][1] = v; }
    public void setEnd51(int v) { ranges[1][2] = v; }
    public void setStart53(int v) { ranges[2][0] = v; }
    public void setRange53(int v) { ranges[2][1] = v; }
    public void setEnd53(int v) { ranges[2][2] = v; }

    public void finishSyncA() { ranges[0][5] = 1; }
    public void finishSyncB() { ranges[1][5] = 1; }

    /** The last of the three: the summary is complete. */
    public void finishSyncC() {
        ranges[2][5] = 1;
        syncDataInfo = false;
    }

    public void setIndexFlag(int index, boolean noDate) { mark(0, index, noDate); }
    public void setIndexFlagHr(int index, boolean noDate) { mark(1, index, noDate); }
    public void setIndexFlagHours(int index, boolean noDate) { mark(2, index, noDate); }

    private void mark(int type, int index, boolean noDate) {
        // Only the latest call per type is kept; noDate true is stored as 1.
        ranges[type][3] = index;
        ranges[type][4] = noDate ? 1 : 0;
    }
}
