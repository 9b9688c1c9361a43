package com.mediatek.ctrl.a;

/** Stand-in for a MediaTek SDK controller (called by its short names): a() the controller. */
public class b extends com.mediatek.wearable.c {

    private static b instance;

    public static synchronized b a() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }
}
