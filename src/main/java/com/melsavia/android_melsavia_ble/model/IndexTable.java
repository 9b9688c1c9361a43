/*
 * Decodes a table of stored record days: parseTable walks the packet in 7-byte entries and appends
 * one nested a object per entry to a list that getTableItems returns directly. The type argument
 * is kept but not read back here.
 */
package com.melsavia.android_melsavia_ble.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The days of stored records of one kind (0x61, 0x62, 0x64 with byte 4 = 0): from byte 5, 7-byte
 * entries of date (year - 2000, month and day from 0), start seq and end seq (2 bytes each).
 */
public class IndexTable extends Result {

    private int type;
    private final List<a> items = new ArrayList<>();

    public IndexTable parseTable(int type, byte[] data) {
        this.type = type;
        // Trailing bytes that do not fill a whole entry are skipped, e.g. a 20-byte packet gives
        // two entries and ignores byte 19.
        for (int off = 5; off + 7 <= data.length; off += 7) {
            int[] date = date(data, off);
            items.add(new a(date[0], date[1], date[2], u(data, off + 3, 2), u(data, off + 5, 2)));
        }
        return this;
    }

    public List<a> getTableItems() {
        return items;
    }

    /** a() year, b() month, c() day, d() start seq, e() end seq. */
    public static class a implements java.io.Serializable {
        private final int year, month, day;
        private int start, end;

        a(int year, int month, int day, int start, int end) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.start = start;
            this.end = end;
        }

        public int a() { return year; }
        public int b() { return month; }
        public int c() { return day; }
        public int d() { return start; }
        public int e() { return end; }
        /**
         * Only start and end can change after parsing; the date of an entry is fixed.
         */
        public void d(int start) { this.start = start; }
        public void e(int end) { this.end = end; }
    }
}
