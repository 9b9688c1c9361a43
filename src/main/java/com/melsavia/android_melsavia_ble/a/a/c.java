/*
 * One eagerly built queue that TaskQueue.getInstance also returns, so tasks added under either
 * name share the same list and the same write in flight.
 */
package com.melsavia.android_melsavia_ble.a.a;

import com.melsavia.android_melsavia_ble.ble.task.TaskQueue;
import com.melsavia.android_melsavia_ble.ble.task.WriteDataTask;

/**
 * The write queue under its short names: a() instance, a(task) add, c() clear.
 */
public class c extends TaskQueue {

    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    public void a(WriteDataTask task) {
        addTask(task);
    }

    public void c() {
        clear();
    }
}
