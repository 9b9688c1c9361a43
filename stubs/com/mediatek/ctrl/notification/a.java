package com.mediatek.ctrl.notification;

import android.content.Context;

/**
 * Stand-in for the MediaTek SDK's notification controller (called by its short names):
 * a(Context) the controller, a(b) set (or clear with null) the notification listener.
 */
public class a extends com.mediatek.wearable.c {

    private static a instance;
    public static b listener;

    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    public static void a(b notificationListener) {
        listener = notificationListener;
    }
}
