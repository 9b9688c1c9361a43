/*
 * Walks the record's AD structures (a length byte, then a type byte and the data) and collects
 * every UUID in the 16- and 128-bit list types; any other type is stepped over.
 */
package com.lanvolia.heart.util.i6update;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Service UUIDs advertised in a BLE scan record (AD types 0x02-0x07: 16- and 128-bit lists).
 */
public class ScanRecordParser {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";

    public static List<UUID> parseUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<UUID>();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length - 1) {
            int length = scanRecord[i] & 0xff;
            // A zero length ends the advertised data, and a structure that runs past the array
            // would be cut short, so either one stops the walk.
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xff;
            if (type == 0x02 || type == 0x03) {
                for (int p = i + 2; p + 1 <= i + length; p += 2) {
                    // The pair is little-endian: bytes 0x0d, 0x18 give 0x180d, which is written as
                    // 0000180d in front of the Bluetooth base UUID.
                    int v = (scanRecord[p] & 0xff) | (scanRecord[p + 1] & 0xff) << 8;
                    uuids.add(UUID.fromString(String.format("%08x", v) + BASE));
                }
            } else if (type == 0x06 || type == 0x07) {
                for (int p = i + 2; p + 15 <= i + length; p += 16) {
                    long lsb = 0;
                    long msb = 0;
                    // The bytes arrive least significant first; because k counts down, byte p+7
                    // ends at the top of lsb and byte p+15 at the top of msb.
                    for (int k = 7; k >= 0; k--) {
                        lsb = lsb << 8 | (scanRecord[p + k] & 0xff);
                        msb = msb << 8 | (scanRecord[p + 8 + k] & 0xff);
                    }
                    uuids.add(new UUID(msb, lsb));
                }
            }
            i += length + 1;
        }
        return uuids;
    }
}
