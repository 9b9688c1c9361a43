/*
 * Walks a raw BLE advertising payload made of length-type-data structures. One method reports
 * whether a wanted service UUID, and optionally a discoverable flag, appear in it, and the other
 * pulls out the device name. 16-bit and 32-bit UUIDs are read little-endian and widened onto the
 * Bluetooth base UUID before they are compared. 128-bit UUIDs are rebuilt from their little-endian
 * bytes. Both methods stop at a zero length or at a structure that would run past the end of the
 * array, so a truncated packet yields whatever was parsed before that point.
 */
package com.lanvolia.heart.model;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 解析 BLE 广播包（长度-类型-数据 结构）。
 */
public class ScannerServiceParser {

    private static final int FLAGS = 0x01;
    private static final int UUID16_MORE = 0x02;
    private static final int UUID16_ALL = 0x03;
    private static final int UUID32_MORE = 0x04;
    private static final int UUID32_ALL = 0x05;
    private static final int UUID128_MORE = 0x06;
    private static final int UUID128_ALL = 0x07;
    private static final int NAME_SHORT = 0x08;
    private static final int NAME_COMPLETE = 0x09;
    // LE Limited / General Discoverable
    private static final int DISCOVERABLE_MASK = 0x03;
    /**
     * A short UUID is widened as eight hex digits followed by this tail; 0x180d becomes
     * "0000180d-0000-1000-8000-00805f9b34fb".
     */
    private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    /**
     * 广播包含 serviceUuid（为 null 时不要求），并且在要求时带可发现标志，返回 true。
     */
    public static boolean decodeDeviceAdvData(byte[] data, UUID serviceUuid, boolean discoverableRequired) {
        if (data == null) {
            return false;
        }
        // Each condition starts as already met when it is not asked for: a null serviceUuid needs
        // no match, and discoverableRequired false needs no flag.
        boolean hasService = serviceUuid == null;
        boolean discoverable = !discoverableRequired;
        int i = 0;
        while (i < data.length) {
            int len = data[i] & 0xff;
            // A structure starting at i spans bytes i to i + len, so i + len must be below the
            // array length; a len of 3 at i = 0 needs at least 4 bytes. A zero length marks
            // trailing padding.
            if (len == 0 || i + len >= data.length) {
                break;
            }
            int type = data[i + 1] & 0xff;
            int start = i + 2;
            int dataLen = len - 1;
            switch (type) {
                case FLAGS:
                    // Bit 0 (LE Limited) or bit 1 (LE General) is enough to count as discoverable.
                    if (dataLen > 0 && (data[start] & DISCOVERABLE_MASK) != 0) {
                        discoverable = true;
                    }
                    break;
                case UUID16_MORE:
                case UUID16_ALL:
                    for (int j = start; j + 2 <= start + dataLen; j += 2) {
                        // The low byte comes first, so the bytes 0x0d, 0x18 give 0x180d.
                        int v = (data[j] & 0xff) | ((data[j + 1] & 0xff) << 8);
                        hasService |= matches(serviceUuid, v);
                    }
                    break;
                case UUID32_MORE:
                case UUID32_ALL:
                    for (int j = start; j + 4 <= start + dataLen; j += 4) {
                        long v = (data[j] & 0xffL) | ((data[j + 1] & 0xffL) << 8)
                                | ((data[j + 2] & 0xffL) << 16) | ((data[j + 3] & 0xffL) << 24);
                        hasService |= matches(serviceUuid, v);
                    }
                    break;
                case UUID128_MORE:
                case UUID128_ALL:
                    for (int j = start; j + 16 <= start + dataLen; j += 16) {
                        // With no serviceUuid this adds false, but hasService already started as
                        // true in that case.
                        hasService |= serviceUuid != null && serviceUuid.equals(uuid128(data, j));
                    }
                    break;
            }
            // Skips the length byte plus the len bytes of type and data.
            i += len + 1;
        }
        return hasService && discoverable;
    }

    /**
     * 广播中的设备名（完整名优先），没有时返回 null。
     */
    public static String decodeDeviceName(byte[] data) {
        String name = null;
        int i = 0;
        while (data != null && i < data.length) {
            int len = data[i] & 0xff;
            if (len == 0 || i + len >= data.length) {
                break;
            }
            int type = data[i + 1] & 0xff;
            // A complete name always replaces what was found before, while a short name is kept
            // only if nothing has been found yet.
            if (type == NAME_COMPLETE || (type == NAME_SHORT && name == null)) {
                // The name is the len - 1 bytes after the type byte, decoded as UTF-8.
                name = new String(data, i + 2, len - 1, StandardCharsets.UTF_8);
            }
            i += len + 1;
        }
        return name;
    }

    private static boolean matches(UUID serviceUuid, long shortUuid) {
        // %08x zero-pads to eight digits, so a 16-bit value and a 32-bit value are widened the
        // same way.
        return serviceUuid != null && serviceUuid.toString().equalsIgnoreCase(String.format("%08x", shortUuid) + BASE_UUID_TAIL);
    }

    // 广播中 128 位 UUID 为小端序
    private static UUID uuid128(byte[] data, int offset) {
        long lsb = 0;
        long msb = 0;
        // Counting k down shifts the first byte in last, so data[offset] ends up as the least
        // significant byte of lsb and data[offset + 15] as the most significant byte of msb.
        for (int k = 7; k >= 0; k--) {
            lsb = (lsb << 8) | (data[offset + k] & 0xff);
            msb = (msb << 8) | (data[offset + 8 + k] & 0xff);
        }
        return new UUID(msb, lsb);
    }
}
