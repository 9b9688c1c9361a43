/*
 * A background thread sends the "COM.ACTION.TIMESERVICE" broadcast every 15 seconds, but only
 * while the session holds a Bluetooth device id.
 */
package com.lanvolia.heart.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import org.aiven.framework.controller.util.imp.log.Logs;

public class TimeService extends Service {

    private Thread scanThread;
    /**
     * Cleared in onDestroy. The loop reads it only after each sleep, so the thread can run for up
     * to 15 s longer.
     */
    private boolean running = true;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        scanThread = new Thread() {
            public void run() {
                while (running) {
                    try {
                        // The thread sleeps first, so the first broadcast comes 15 s after
                        // creation.
                        Thread.sleep(15000);
                        if (CommonUtil.isNullOrEmpty(MelsaviaMyApplication.sharedInstance().getSession()
                                .getBluetoothDeviceId())) {
                            continue;
                        }

                        Intent intent =new Intent("COM.ACTION.TIMESERVICE");
                        sendBroadcast(intent);
                        Logs.logPint("fitband","15秒后发出扫描连接...");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        scanThread.start();
    }

    @Override
    public void onDestroy() {
        // Removes any foreground notification, and the loop is then told to stop.
        stopForeground(true);
        running = false;
        Logs.logPint("fitband","15秒钟扫描服务已被销魂了");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
