/*
 * Shares BleManager's one instance: a(Context) creates it lazily and fills in the context, the
 * short-named methods forward to BleManager, and the request methods build their packets with
 * packet. Methods that queue wrap the packet in e and add it to c's queue, which writes it at once
 * when the link is ready.
 */
package com.melsavia.android_melsavia_ble.core;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.melsavia.android_melsavia_ble.a.a.c;
import com.melsavia.android_melsavia_ble.a.a.e;
import com.melsavia.android_melsavia_ble.model.WristBand;

import com.melsavia.android_melsavia_ble.model.IndexTable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The commander: BleManager under its short names, plus one method per request. A request packet
 * uses the command byte and field layout of the band's answer that ResponseParser reads; a request
 * whose fields no answer carries has a command byte no answer uses and its arguments in the order
 * given: one byte each, a number too wide for one byte high byte first, text as its UTF-8 length
 * and bytes. Methods returning byte[] leave the queueing to the caller; the others queue their own.
 */
public class d extends BleManager {

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d();
        }
        // Only the first non-null context is stored, as its application context; getInstance()
        // with no context never sets it.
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
        // Turning syncing off also ends any summary collection in SyncManager.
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
            // Each command gives a five-byte packet {0x44, 0x01, cmd, 1, 0}.
            send(packet(cmd, 0));
        }
    }

    /** Records of one index entry: byte 4 = 1 (data, where the index answer has 0), then the entry as the index gave it. */
    public byte[] requestRange(int cmd, IndexTable.a range) {
        // a() is lowered by 2000, b() and c() by 1, and d() and e() are split into two bytes, high
        // first; a() = 2024 gives 24, and d() = 300 gives 0x01, 0x2C.
        return packet(cmd, 1, range.a() - 2000, range.b() - 1, range.c() - 1, range.d() >> 8, range.d(), range.e() >> 8, range.e());
    }

    public byte[] k() {
        // Header-only packet: the length byte is 0.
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
        // Calendar.MONTH already counts from 0, while the day of the month is lowered by 1, so the
        // 15th is sent as 14.
        return packet(0x11, cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - 1,
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /** User info as in the 0x21 answer: gender (0 male), height, weight, age, target high/low. */
    public byte[] a(int height, int weight, boolean male, int age, int goal) {
        // A goal of 10000 gives 0x27, 0x10; packet cuts each value to its low byte.
        return packet(0x21, male ? 0 : 1, height, weight, age, goal >> 8, goal);
    }

    /** Sport goals, payload built by the app (0x1c). */
    public byte[] a(ArrayList<Byte> payload) {
        int[] p = new int[payload.size()];
        for (int n = 0; n < p.length; n++) {
            // Each Byte unboxes sign-extended, and packet's cast gives back the same byte.
            p[n] = payload.get(n);
        }
        return packet(0x1c, p);
    }

    public byte[] a(boolean camera) {
        return buildModeCommand(camera);
    }

    /** Alarm as in the 0x15 answer: id, flag (bit 7 of week), repeat days, hour, minute. */
    public void a(int id, int week, int hour, int min, String label) {
        // A week of 0x85 gives flag 1 and repeat days 0x05.
        send(packet(0x15, id, (week >> 7) & 1, week & 0x7f, hour, min));
    }

    /** Sedentary reminder as one 0x17 item: start hour/min, end hour/min, status = week. */
    public void a(int week, int startHour, int endHour) {
        // Both minute fields are always 0; week goes as two bytes, high first.
        send(packet(0x17, startHour, 0, endHour, 0, week >> 8, week));
    }

    /** Drink reminder, kept in the records BleManager.deleteRecord works on, and sent: year (2 bytes), month, day, hour, minute. */
    public void a(int year, int month, int day, int hour, int min) {
        // Any equal entry is removed first, so the same reminder is never listed twice.
        deleteRecord(year, month, day, hour, min);
        records.add(new int[]{year, month, day, hour, min});
        // A year of 2000 goes as 0x07, 0xD0.
        send(packet(0x0a, year >> 8, year, month, day, hour, min));
    }

    /** General settings: the flags in key order (1 on, 0 off), then x, y, language, z, w. */
    public byte[] a(SparseBooleanArray flags, int x, int y, int language, int z, int w) {
        int[] p = new int[flags.size() + 5];
        for (int n = 0; n < flags.size(); n++) {
            // SparseBooleanArray keeps its keys sorted, so valueAt walks the flags in ascending
            // key order. Example: three flags put x at index 3 and make the payload 8 bytes.
            p[n] = flags.valueAt(n) ? 1 : 0;
        }
        p[flags.size()] = x;
        p[flags.size() + 1] = y;
        p[flags.size() + 2] = language;
        p[flags.size() + 3] = z;
        p[flags.size() + 4] = w;
        return packet(0x02, p);
    }

    /** A setting of the type (2 vibration: x the level) or the segment list (3), then the list's numbers. */
    public byte[] a(int type, int x, int y, ArrayList list) {
        int[] p = new int[3 + (list == null ? 0 : list.size())];
        p[0] = type;
        p[1] = x;
        p[2] = y;
        for (int n = 3; n < p.length; n++) {
            // Each list element must be a Number; a null list sends only type, x and y.
            p[n] = ((Number) list.get(n - 3)).intValue();
        }
        return packet(0x03, p);
    }

    /** Enter the firmware update mode. */
    public byte[] o() {
        return packet(0x04);
    }

    public void a(int index, int curHour, int sleepHours, int onlyShowMac, int sos, int pushSwitch) {
        send(packet(0x05, index, curHour, sleepHours, onlyShowMac, sos, pushSwitch));
    }

    /** Push text of the type (1 call, 2 notification, 3 SMS). */
    public void a(Context context, int type, String text) {
        // The payload is type, text length, then the text bytes.
        send(packet(0x07, withText(text, type)));
    }

    /** Schedule reminder: year (2 bytes), month, day, hour, minute, text. */
    public void a(int year, int month, int day, int hour, int min, String text) {
        send(packet(0x09, withText(text, year >> 8, year, month, day, hour, min)));
    }

    /** Weather: unit, temperature (signed byte), weather, pm (2 bytes). */
    public void a(int unitType, int temperature, int weather, int pm) {
        // A temperature of -5 goes out as 0xFB through packet's byte cast.
        send(packet(0x0b, unitType, temperature, weather, pm >> 8, pm));
    }

    private void send(byte[] p) {
        // Wraps the packet in a task and queues it; the queue writes it at once if the channel is
        // ready.
        c.a().a(new e(context, p));
    }

    /**
     * The fields, the text's UTF-8 length and its bytes. The text is cut by whole characters, as
     * the app cuts push text, so that the payload keeps within the 255 bytes of a packet's length
     * byte.
     */
    private static int[] withText(String text, int... fields) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // The limit leaves room for the fields and the length byte: with 6 fields it is 248, so
        // 100 three-byte characters (300 bytes) are cut to 82 characters (246 bytes).
        for (int n = text.length() - 1; b.length > 255 - fields.length - 1; n--) {
            b = text.substring(0, n).getBytes(StandardCharsets.UTF_8);
        }
        int[] p = Arrays.copyOf(fields, fields.length + 1 + b.length);
        p[fields.length] = b.length;
        for (int n = 0; n < b.length; n++) {
            // Negative UTF-8 byte values come back unchanged through packet's cast.
            p[fields.length + 1 + n] = b[n];
        }
        return p;
    }
}
