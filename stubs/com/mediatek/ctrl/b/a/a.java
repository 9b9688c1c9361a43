package com.mediatek.ctrl.b.a;

import android.content.Context;

import com.mediatek.wearable.e;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MediaTek SDK's firmware (FOTA) operator (called by its short names); no
 * MediaTek link exists here. a(Context) the operator; a(c)/b(c) add/remove a listener;
 * a(type, path) "sends" the file: progress 0..100 then status 2, or state 5 when not
 * connected, or status -5 when the file can't be read.
 */
public class a {

    private static a instance;
    private final List<c> listeners = new ArrayList<c>();

    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    public synchronized void a(c listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void b(c listener) {
        listeners.remove(listener);
    }

    public void a(int type, String filePath) {
        List<c> list;
        synchronized (this) {
            list = new ArrayList<c>(listeners);
        }
        File file = filePath == null ? null : new File(filePath);
        for (c listener : list) {
            if (!e.a().h()) {
                listener.b(5);
            } else if (file == null || !file.canRead()) {
                listener.a(-5);
            } else {
                for (int p = 0; p <= 100; p += 10) {
                    listener.c(p);
                }
                listener.a(2);
            }
        }
    }
}
