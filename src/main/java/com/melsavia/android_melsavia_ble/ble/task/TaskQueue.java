/*
 * Shared through the c singleton: addTask appends a task and tries to send, and BleManager calls
 * onWritten after each write callback and next when the channel opens. current marks the write in
 * flight, and while it is set nothing else goes out, so packets leave strictly one at a time in
 * the order they were added.
 */
package com.melsavia.android_melsavia_ble.ble.task;

import com.melsavia.android_melsavia_ble.a.a.c;
import com.melsavia.android_melsavia_ble.core.BleManager;

import java.util.LinkedList;

/**
 * Writes queued packets to the band one at a time: the next goes out when the GATT reports the
 * previous write, or when the data channel becomes ready.
 */
public class TaskQueue {

    private final LinkedList<WriteDataTask> tasks = new LinkedList<>();
    private WriteDataTask current;

    public static TaskQueue getInstance() {
        return c.a();
    }

    public synchronized void addTask(WriteDataTask task) {
        tasks.add(task);
        next();
    }

    protected synchronized void clear() {
        tasks.clear();
        current = null;
    }

    /** Called by BleManager when a write finished or the channel became ready. */
    public synchronized void next() {
        // Empty packets are dropped; a refused write goes back to the head and the loop stops
        // until the next addTask or channel-ready call.
        while (current == null && !tasks.isEmpty()) {
            current = tasks.poll();
            if (current.data == null || current.data.length == 0) {
                current = null;
                continue;
            }
            WriteDataTask task = current;
            if (!BleManager.getInstance().write(task.data)) {
                // not written (no link yet): keep it first in line
                if (current == task) {
                    current = null;
                    tasks.addFirst(task);
                }
                return;
            }
        }
    }

    /**
     * BleManager calls this for every write callback, whatever its status, so a failed write is
     * not sent again.
     */
    public synchronized void onWritten() {
        current = null;
        next();
    }
}
