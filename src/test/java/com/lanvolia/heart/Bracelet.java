/*
 * Fakes a BLE bracelet for the app. The constructor turns on the shadow adapter and creates the
 * remote device, and advertise hands that device to every running LE scan. accept completes the
 * app's newest GATT connection with one service that holds a notify and a write characteristic. It
 * also puts a wrapper in front of the app's callback that copies every written value, so
 * commands() can list what the app sent. send and drop work on the connection that accept took, so
 * accept must run first; each step ends with AppHost.idle(0).
 */
package com.lanvolia.heart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Plays a bracelet through Robolectric's Bluetooth shadows: it advertises, accepts the link, records what the app writes and sends packets. */
public final class Bracelet {

    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    /** Every packet the app wrote to the bracelet, in order. */
    public final List<byte[]> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** Turns the phone's Bluetooth on, with its permissions granted, and makes a bracelet of that name and address. */
    public Bracelet(String name, String address) {
        // The permissions are granted before anything else, so the app holds them whenever it
        // scans or connects.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) AppHost.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** Delivers this bracelet as a scan result to every scan running now. */
    public void advertise() {
        // The callbacks are copied first, so a scan the app stops or starts while it handles the
        // result cannot change the list being walked.
        for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            scan.onScanResult(0, new ScanResult(device, null, -50, 0));
        }
        AppHost.idle(0);
    }

    /** Accepts the app's latest GATT connection: services with a notify and a write characteristic, then connected. */
    public boolean accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) {
            return false;
        }
        // The newest GATT is taken, so after a reconnect the second connection is the one that
        // gets answered.
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The app's own callback is kept, so the wrapper can forward to it and send can call it
        // directly.
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                // The value is cloned so the entry stays as written even if the characteristic's
                // value array changes with a later write.
                written.add(ch.getValue().clone());
                app.onCharacteristicWrite(g, ch, status);
            }
        });
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor uses the standard Client Characteristic Configuration UUID, so the app
        // has a descriptor to write when it enables notifications.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is registered before the connection is announced, so it is already there
        // when the app asks for services on connect.
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(device.getAddress());
        AppHost.idle(0);
        return true;
    }

    /** The bracelet goes out of range: the link it accepted drops. */
    public void drop() {
        // This does nothing until accept has taken a connection, so tearDown can call it in any
        // test.
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            AppHost.idle(0);
        }
    }

    /** Sends packets from the bracelet, each as one notification. */
    public void send(byte[]... packets) {
        for (byte[] packet : packets) {
            // Each packet goes straight to the app's own callback with the notify characteristic,
            // not through the shadow.
            app.onCharacteristicChanged(gatt, notify, packet);
        }
        AppHost.idle(0);
    }

    /** A packet as the bracelet frames it: 0x44 0x01, command, payload length, payload. */
    public static byte[] packet(int command, int... payload) {
        // packet(0x01, 64) gives 44 01 01 01 40. Each int keeps only its low byte, so 0x1c0
        // becomes 0xc0, and a payload longer than 255 bytes wraps the length byte.
        byte[] p = new byte[4 + payload.length];
        p[0] = 0x44;
        p[1] = 0x01;
        p[2] = (byte) command;
        p[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            p[4 + i] = (byte) payload[i];
        }
        return p;
    }

    /** The command bytes of the packets written so far. */
    public List<Integer> commands() {
        List<Integer> commands = new ArrayList<>();
        for (byte[] p : written) {
            // The command byte is read unsigned, so 0x11 gives 17; a packet of two bytes or fewer
            // is listed as -1.
            commands.add(p.length > 2 ? p[2] & 0xff : -1);
        }
        return commands;
    }
}
