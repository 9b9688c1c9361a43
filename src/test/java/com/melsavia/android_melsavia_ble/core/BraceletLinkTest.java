/*
 * Drives one exchange with the bracelet under Robolectric, in an order where each step uses what
 * the one before produced. Permissions and adapter state are set on the shadows, and a scan result
 * is pushed into the scan callback. The device that comes back is then connected, and a GATT with
 * a notify characteristic and a write characteristic is offered. Outgoing bytes are read from the
 * shadow GATT's latest write. Incoming bytes are fed through the GATT callback's
 * onCharacteristicChanged, and an anonymous ResponseParser appends whatever it reports to the
 * test's two lists.
 */
package com.melsavia.android_melsavia_ble.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.melsavia.android_melsavia_ble.a.a.c;
import com.melsavia.android_melsavia_ble.a.a.e;
import com.melsavia.android_melsavia_ble.model.CustomDevSettings;
import com.melsavia.android_melsavia_ble.model.Power;
import com.melsavia.android_melsavia_ble.model.Result;
import com.melsavia.android_melsavia_ble.model.WristBand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The bracelet link: scan, connect, a request to the band and a packet from it, through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BraceletLinkTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so these lists start empty every
     * time and need no clearing in tearDown.
     */
    private final List<Result> results = new ArrayList<>();
    private final List<WristBand> found = new ArrayList<>();

    @After
    public void tearDown() {
        c.a().c();
        d.a(RuntimeEnvironment.getApplication()).g();
    }

    @Test
    public void packetsFlowBothWaysThroughTheGatt() {
        Application app = RuntimeEnvironment.getApplication();
        // Scanning and connecting need these runtime permissions; granting them on the shadow
        // application lets permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The parser is not kept in a variable. The test sees its output only through these two
        // overrides, which append to the lists above.
        new ResponseParser(app) {
            @Override
            public void onResultReady(int keyCode, Result result) {
                results.add(result);
            }

            @Override
            public void onDeviceFound(WristBand dev) {
                found.add(dev);
            }
        };

        d.a(app).c();
        BluetoothDevice device = adapter.getRemoteDevice("12:34:56:78:9A:BC");
        // iterator().next() throws NoSuchElementException when no callback is registered on the
        // shadow scanner, so the test fails here unless a scan has been started by this point.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Callback type 0, no scan record, RSSI -50 and timestamp 0; this one call must yield
        // exactly one found device.
        scan.onScanResult(0, new ScanResult(device, null, -50, 0));
        assertEquals(1, found.size());

        d.a(app).a(found.get(0));
        // The shadow device records each GATT opened on it, and index 0 is the first one, so the
        // preceding call must have opened a connection.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, through which
        // notifications are switched on; the service and characteristic UUIDs themselves are
        // random on each run.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        // The service is made discoverable before the connection is reported, so a service
        // discovery started after connecting finds it.
        shadowGatt.addDiscoverableService(service);
        shadowGatt.notifyConnection(device.getAddress());
        assertTrue(d.a(app).f());

        // The battery request goes out as header 0x44 0x01, command 0x01, no payload.
        c.a().a(new e(app, d.a(app).j()));
        assertArrayEquals(new byte[]{0x44, 0x01, 0x01, 0x00}, shadowGatt.getLatestWrittenBytes());

        // The band answers 80 %, in two notifications that make one frame.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify, new byte[]{0x44, 0x01, 0x01});
        // The first fragment alone must produce no result; the three bytes wait until the rest of
        // the frame arrives.
        assertTrue(results.isEmpty());
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify, new byte[]{0x01, 80});
        assertEquals(1, results.size());
        assertNotNull(results.get(0));
        // The percentage is read through getKeyCode on the Power result; 80 is the second byte of
        // the second fragment.
        assertEquals(80, ((Power) results.get(0)).getKeyCode());

        // Settings entries of 3 bytes: an unknown type 9 first, then find-phone on.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify, new byte[]{0x44, 0x01, 0x4f, 7, 2, 9, 0, 5, 1, 0, 1});
        // Index 1 because the Power result sits at index 0; this whole frame comes in one
        // notification, so its result is there at once.
        assertEquals(1, ((CustomDevSettings) results.get(1)).getCanFindPhone());
    }
}
