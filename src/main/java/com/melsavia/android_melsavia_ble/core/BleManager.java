/*
 * Runs one GATT link at a time through a fixed order of steps. connect opens the link, a connected
 * state starts service discovery, and discovery picks the characteristics and enables
 * notifications. Only channelReady then marks the link ready and tells the TaskQueue to run its
 * next task. Each write goes through write, and its completion is passed back to the TaskQueue
 * from onCharacteristicWrite, so the queue's pacing rests on these two calls. Handlers in the
 * shared list receive every scan result, state change and assembled frame. disconnect resets all
 * link state and releases the queue.
 */
package com.melsavia.android_melsavia_ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.melsavia.android_melsavia_ble.ble.task.TaskQueue;
import com.melsavia.android_melsavia_ble.model.WristBand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link to the band over BLE: scan, connect, notifications on the first notifying
 * characteristic, packets written to the first writable one. Every complete frame received is
 * handed to the registered handlers. A frame is a 4-byte header (byte 2 the command, byte 3 the
 * payload length) and its payload; notifications are joined until that length is reached.
 * The instance is the commander d (see d.a(Context)).
 */
public class BleManager {

    /**
     * The standard Client Characteristic Configuration descriptor: writing
     * ENABLE_NOTIFICATION_VALUE to it makes the band send notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static d instance;

    Context context;
    /**
     * Copy-on-write, so platform callbacks can iterate the list while register adds to it from
     * another thread, with no ConcurrentModificationException.
     */
    private final List<BaseResponseHandler> handlers = new CopyOnWriteArrayList<>();
    /**
     * Set as soon as connectGatt returns, before any connected state, and cleared by disconnect.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    /**
     * True from STATE_CONNECTED until disconnect; writes also need ready.
     */
    private boolean connected;
    /**
     * Set only by channelReady, after notifications are on; write refuses everything while it is
     * false.
     */
    private boolean ready;
    private boolean scanning;
    /**
     * Bytes of a frame whose declared length has not all arrived yet; null when no frame is
     * partial.
     */
    private byte[] pending;
    /** Drink reminders as {year, month, day, hour, minute}. */
    final List<int[]> records = new ArrayList<>();

    public static BleManager getInstance(Context context) {
        return d.a(context);
    }

    public static BleManager getInstance() {
        return d.a((Context) null);
    }

    public void register(BaseResponseHandler handler) {
        // A handler registered twice is kept once, so it is not called twice per event.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            // The flag is set only when a scanner was obtained; with no adapter or scanner the
            // call does nothing.
            scanner.startScan(scanCallback);
            scanning = true;
        }
    }

    public void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // The platform's stopScan is called only for a scan started here, but the flag is cleared
        // in every case.
        if (scanner != null && scanning) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
    }

    /** Camera mode on the band (command 0x40, the one its camera keys answer with). */
    public byte[] buildModeCommand(boolean on) {
        // One payload byte: on gives {0x44, 0x01, 0x40, 0x01, 0x01}, and off ends in 0x00.
        return packet(0x40, on ? 1 : 0);
    }

    public void clearRecords() {
        records.clear();
    }

    public void deleteRecord(int year, int month, int day, int hour, int minute) {
        int[] key = {year, month, day, hour, minute};
        // Runs backwards, so a removal does not shift the next entry to be checked; every entry
        // equal to the key is removed.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (Arrays.equals(records.get(i), key)) {
                records.remove(i);
            }
        }
    }

    /** Header {0x44, 0x01, cmd, length} as in the band's frames, then the payload. */
    static byte[] packet(int cmd, int... payload) {
        // Each payload int keeps only its low 8 bits, so 0x1F40 is written as 0x40.
        byte[] p = new byte[4 + payload.length];
        p[0] = 0x44;
        p[1] = 0x01;
        p[2] = (byte) cmd;
        p[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            p[4 + i] = (byte) payload[i];
        }
        return p;
    }

    /** Connects to the band unless a link to that address is already up or being made. */
    void connect(WristBand dev) {
        // A second call for the same band does nothing, even while that connect is still under
        // way; any other band first drops the current link.
        if (gatt != null && gatt.getDevice().getAddress().equals(dev.c())) {
            return;
        }
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(dev.c());
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /** Drops the link without reporting it to the handlers. */
    void disconnect() {
        BluetoothGatt old = gatt;
        // Clearing gatt first means a repeated call, such as the one from the disconnected
        // callback, finds nothing to close.
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
        // The next link starts with writes refused and no half frame left over from the old one.
        writeChar = null;
        connected = false;
        ready = false;
        pending = null;
        // a write still in flight on the old link is never reported: the queue stops waiting for it
        TaskQueue.getInstance().onWritten();
    }

    /** Writes one packet; false when there is no ready link or the GATT refused it. */
    public boolean write(byte[] data) {
        if (!ready || gatt == null || writeChar == null) {
            return false;
        }
        writeChar.setValue(data);
        // A true result only means the GATT accepted the request; completion arrives later through
        // onCharacteristicWrite.
        return gatt.writeCharacteristic(writeChar);
    }

    private void onPacket(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        // Example: a 20-byte notification whose byte 3 is 30 needs 34 bytes, so it waits in
        // pending; a following 14-byte notification makes 34, and the frame is dispatched.
        byte[] buf = value;
        if (pending != null) {
            buf = Arrays.copyOf(pending, pending.length + value.length);
            System.arraycopy(value, 0, buf, pending.length, value.length);
        }
        // It also waits while fewer than 4 bytes have come, since the length byte is not there
        // yet; bytes past the declared length stay in the same buffer.
        if (buf.length < 4 || buf.length < 4 + (buf[3] & 0xff)) {
            pending = buf;
            return;
        }
        pending = null;
        for (BaseResponseHandler h : handlers) {
            // Handlers get the command as 0–255 and the whole frame, header included.
            h.onDataReceived(buf[2] & 0xff, buf);
        }
    }

    private void channelReady() {
        // Set before the handlers run, so a write from onDataChannelReady is accepted; the queue
        // is started last.
        ready = true;
        for (BaseResponseHandler h : handlers) {
            h.onDataChannelReady();
        }
        TaskQueue.getInstance().next();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The advertised name is preferred; device.getName() is the fallback and may itself be
            // null.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            // A new WristBand for each result, so a band seen repeatedly is reported each time.
            WristBand dev = new WristBand(name != null ? name : device.getName(), device.getAddress(), result.getRssi());
            for (BaseResponseHandler h : handlers) {
                h.onDeviceFound(dev);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            for (BaseResponseHandler h : handlers) {
                // Handlers see every raw state, including connecting and disconnecting, before the
                // boolean events below.
                h.onStateChanged(newState);
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                for (BaseResponseHandler h : handlers) {
                    h.onConnectionStateChanged(true);
                }
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The link is torn down before handlers hear of it, so isConnected is already
                // false when they run.
                disconnect();
                for (BaseResponseHandler h : handlers) {
                    h.onConnectionStateChanged(false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCharacteristic notifyChar = null;
            // The first notifying and the first writable characteristic in the GATT's order are
            // chosen; they may be the same one.
            for (BluetoothGattService s : g.getServices()) {
                for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                    int p = ch.getProperties();
                    if (notifyChar == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifyChar = ch;
                    }
                    if (writeChar == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeChar = ch;
                    }
                }
            }
            // With no notifying characteristic, ready stays false and write keeps refusing.
            if (notifyChar == null) {
                return;
            }
            g.setCharacteristicNotification(notifyChar, true);
            BluetoothGattDescriptor cccd = notifyChar.getDescriptor(CCCD);
            if (cccd == null) {
                // With no CCCD there is nothing to write, so the channel counts as ready at once.
                channelReady();
                return;
            }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // A failed CCCD write leaves the link connected but never ready.
            if (CCCD.equals(descriptor.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                channelReady();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // Called after every characteristic write on this link, whether it succeeded or not.
            TaskQueue.getInstance().onWritten();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onPacket(ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            // The form used on Android 13 and later, where the value arrives as an argument
            // instead of being read from the characteristic.
            onPacket(value);
        }
    };
}
