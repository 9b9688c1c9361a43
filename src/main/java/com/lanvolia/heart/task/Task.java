/*
 * Runs subclass work on a shared fixed thread pool and delivers the result on the main thread.
 * Callers set the callback and index before start; start passes this task and the index to doWork
 * on a pool thread, stores the return value in result, then posts the callback to the main looper.
 * The pool is static and created lazily, so every Task shares one thread count.
 */
package com.lanvolia.heart.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务：doWork 在工作线程执行（参数为 index），结果保存后在主线程回调 Callback。
 * 所有任务共用一个线程池，线程数由 setThreadCount 决定。
 */
public abstract class Task {

    public interface Callback {
        void onComplete(Task who, Object arg);
    }

    /**
     * Pool size used when executor() creates the pool before setThreadCount has ever been called.
     */
    private static int threadCount = 3;
    private static ExecutorService executor;

    private Callback callback;
    private int index;
    /**
     * Volatile because it is written on a pool thread and may be read through getResult from any
     * thread.
     */
    private volatile Object result;

    public static synchronized void setThreadCount(int count) {
        // Rebuilds the pool only when the size changes or none exists; shutdown lets the old pool
        // finish its queued tasks but accept no new ones. A count below 1 becomes 1.
        if (count != threadCount || executor == null) {
            if (executor != null) {
                executor.shutdown();
            }
            threadCount = Math.max(1, count);
            executor = Executors.newFixedThreadPool(threadCount);
        }
    }

    private static synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threadCount);
        }
        return executor;
    }

    public abstract Object doWork(Task who, Object arg);

    public Task setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public Task setIndex(int index) {
        this.index = index;
        return this;
    }

    public Object getResult() {
        return result;
    }

    public void start() {
        executor().execute(new Runnable() {
            @Override
            public void run() {
                // The int index is boxed to an Integer and arrives as doWork's arg.
                result = doWork(Task.this, index);
                if (callback != null) {
                    // The callback runs on the main thread with the stored result, so it may
                    // update views.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(Task.this, result);
                        }
                    });
                }
            }
        });
    }
}
