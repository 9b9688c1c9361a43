package com.mediatek.wearable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the MediaTek wearable SDK's connection manager (called by its short names); no
 * MediaTek link exists here. a() singleton; a(boolean) scan (reports the adapter's bonded
 * devices to the listeners); a(d)/b(d) add/remove a listener; a(c)/b(c) add/remove a controller;
 * a(BluetoothDevice) set the remote device; b() connect; c() disconnect; g() mode (0 classic,
 * 1 LE); j() switch mode; h() connected; i() connecting.
 */
public class e {

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 3;

    private static e instance;
    private final List<d> listeners = new ArrayList<d>();
    public final List<c> controllers = new ArrayList<c>();
    private BluetoothDevice device;
    private int mode = 0;
    private int state = STATE_NONE;

    public static synchronized e a() {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public void a(boolean scan) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!scan || adapter == null || !adapter.isEnabled()) {
            return;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice found : bonded) {
                for (d listener : listeners()) {
                    listener.b(found);
                }
            }
        }
    }

    public synchronized void a(d listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void b(d listener) {
        listeners.remove(listener);
    }

    public synchronized void a(c controller) {
        controllers.add(controller);
    }

    public synchronized void b(c controller) {
        controllers.remove(controller);
    }

    public void a(BluetoothDevice device) {
        this.device = device;
        for (d listener : listeners()) {
            listener.a(device);
        }
    }

    public void b() {
        if (device != null) {
            setState(STATE_CONNECTED);
        }
    }

    public void c() {
        setState(STATE_NONE);
    }

    public int g() {
        return mode;
    }

    public void j() {
        mode = mode == 0 ? 1 : 0;
        for (d listener : listeners()) {
            listener.a(mode);
        }
    }

    public boolean h() {
        return state == STATE_CONNECTED;
    }

    public boolean i() {
        return state == 2;
    }

    private void setState(int newState) {
        int old = state;
        state = newState;
        if (old != newState) {
            for (d listener : listeners()) {
                listener.a(old, newState);
            }
        }
    }

    private synchronized List<d> listeners() {
        return new ArrayList<d>(listeners);
    }
}
