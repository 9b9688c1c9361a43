package com.melsavia.android_melsavia_ble.core;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.melsavia.android_melsavia_ble.a.a.c;
import com.melsavia.android_melsavia_ble.a.a.e;
import com.melsavia.android_melsavia_ble.model.WristBand;
import com.melsavia.android_melsavia_ble.utils.LogWriter;

import com.melsavia.android_melsavia_ble.model.IndexTable;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The commander: BleManager under its short names, plus one method per request. A request packet
 * uses the command byte and field layout of the band's answer that ResponseParser reads; methods
 * returning byte[] leave the queueing to the caller. Requests whose layout no answer shows build
 * no packet (null, skipped by the queue).
 */
public class d extends BleManager {

    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d();
        }
        if (context != null && instance.context == null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public void a(BaseResponseHandler handler) {
        register(handler);
    }

    public boolean e() {
        return isScanning();
    }

    public void d() {
        stopScan();
    }

    public void c() {
        startScan();
    }

    public boolean f() {
        return isConnected();
    }

    public void g() {
        disconnect();
        SyncManager.getInstance().setSyncing(false);
    }

    public void a(WristBand dev) {
        connect(dev);
    }

    public void b(WristBand dev) {
        connect(dev);
    }

    /** Sync on/off: the 0x08 summary ranges are taken only while on. */
    public void b(boolean on) {
        SyncManager.getInstance().setSyncing(on);
    }

    /** Index table requests, type 0 of each listed command (0x61, 0x62, 0x64). */
    public void a(int[] cmds) {
        for (int cmd : cmds) {
            send(packet(cmd, 0));
        }
    }

    /** Records of one index entry: byte 4 = 1 (data, where the index answer has 0), then the entry as the index gave it. */
    public byte[] requestRange(int cmd, IndexTable.a range) {
        return packet(cmd, 1, range.a() - 2000, range.b() - 1, range.c() - 1, range.d() >> 8, range.d(), range.e() >> 8, range.e());
    }

    public byte[] k() {
        return packet(0x00);
    }

    public byte[] j() {
        return packet(0x01);
    }

    public byte[] a(int day) {
        return packet(0x29, day);
    }

    public byte[] a(int day, boolean flag, int index) {
        return packet(0x28, day, flag ? 1 : 0, index);
    }

    public byte[] b(int day) {
        return packet(0x1c, day);
    }

    public byte[] i() {
        return packet(0x1a);
    }

    public byte[] c(int day) {
        return packet(0x51, day);
    }

    public byte[] d(int day) {
        return packet(0x53, day);
    }

    /** Heart-rate params, fields as in the 0x50 answer's first bytes. */
    public byte[] b(int exist, int strong, int time) {
        return packet(0x50, exist, strong, time);
    }

    /** Phone time as in the 0x11 answer: year - 2000, month and day from 0. */
    public byte[] l() {
        Calendar cal = Calendar.getInstance();
        return packet(0x11, cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - 1,
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /** User info as in the 0x21 answer: gender (0 male), height, weight, age, target high/low. */
    public byte[] a(int height, int weight, boolean male, int age, int goal) {
        return packet(0x21, male ? 0 : 1, height, weight, age, goal >> 8, goal);
    }

    /** Sport goals, payload built by the app (0x1c). */
    public byte[] a(ArrayList<Byte> payload) {
        int[] p = new int[payload.size()];
        for (int n = 0; n < p.length; n++) {
            p[n] = payload.get(n);
        }
        return packet(0x1c, p);
    }

    public byte[] a(boolean camera) {
        return buildModeCommand(camera);
    }

    /** Alarm as in the 0x15 answer: id, flag (bit 7 of week), repeat days, hour, minute. */
    public void a(int id, int week, int hour, int min, String label) {
        send(packet(0x15, id, (week >> 7) & 1, week & 0x7f, hour, min));
    }

    /** Sedentary reminder as one 0x17 item: start hour/min, end hour/min, status = week. */
    public void a(int week, int startHour, int endHour) {
        send(packet(0x17, startHour, 0, endHour, 0, week >> 8, week));
    }

    /** Drink reminder, kept in the records BleManager.deleteRecord works on. */
    public void a(int year, int month, int day, int hour, int min) {
        deleteRecord(year, month, day, hour, min);
        records.add(new int[]{year, month, day, hour, min});
    }

    public byte[] a(SparseBooleanArray flags, int x, int y, int language, int z, int w) {
        return none("settings");
    }

    public byte[] a(int type, int x, int y, ArrayList list) {
        return none("setting " + type);
    }

    public byte[] o() {
        return none("upgrade");
    }

    public void a(int index, int curHour, int sleepHours, int onlyShowMac, int sos, int pushSwitch) {
        none("params");
    }

    public void a(Context context, int type, String text) {
        none("push");
    }

    public void a(int year, int month, int day, int hour, int min, String text) {
        none("calendar");
    }

    public void a(int unitType, int temperature, int weather, int pm) {
        none("weather");
    }

    private void send(byte[] p) {
        c.a().a(new e(context, p));
    }

    private static byte[] none(String what) {
        LogWriter.log("no packet layout for " + what);
        return null;
    }
}
