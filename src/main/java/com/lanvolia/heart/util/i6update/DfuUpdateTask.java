/*
 * Does the connect-and-discover step off the main thread: doInBackground opens the GATT and blocks
 * on a one-shot latch that service discovery releases, and gives up after a timeout. On success
 * the GATT reaches onGattConnected on the UI thread through publishProgress, and onPostExecute
 * then asks the current screen to build its items. All the while the callback turns each GATT
 * event into a broadcast, so receivers can follow the update without holding the GATT.
 */
package com.lanvolia.heart.util.i6update;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the band in update mode and discovers its services in the background, then hands
 * the BluetoothGatt over through onGattConnected (published as progress) and lets the screen pick
 * the update characteristics (DeviceActivity.initMainScreenItems). The GATT events are broadcast:
 * "ConnectionState" {"state"} and "BluetoothGattUpdate" {"event": "write"/"notify"/"descriptor",
 * "uuid", "value", "status"}.
 */
public class DfuUpdateTask extends AsyncTask<Object, Object, Object> {
    /**
     * Seconds that doInBackground waits for service discovery before it closes the GATT and gives
     * up.
     */
    private static final long CONNECT_TIMEOUT = 20;

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Counted down once, when discovery reports back, whatever its status; a later countdown has
     * no effect.
     */
    private final CountDownLatch discovered = new CountDownLatch(1);

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every state, disconnects included, is broadcast as the raw BluetoothProfile value;
            // discovery starts only on a connect.
            context.sendBroadcast(new Intent("ConnectionState").putExtra("state", newState));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            discovered.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            update("write", c.getUuid().toString(), c.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // The change callback carries no status, so notifications always report GATT_SUCCESS.
            update("notify", c.getUuid().toString(), c.getValue(), BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            update("descriptor", d.getCharacteristic().getUuid().toString(), d.getValue(), status);
        }
    };

    public DfuUpdateTask(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /** The connected GATT with its services discovered. */
    protected void onGattConnected(BluetoothGatt... gatt) {
    }

    @Override
    protected Object doInBackground(Object... params) {
        // autoConnect false makes one direct attempt, and the LE transport is forced for dual-mode
        // devices.
        BluetoothGatt gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        try {
            // A timeout or an interrupt closes the GATT and returns null, which makes
            // onPostExecute skip the screen set-up.
            if (!discovered.await(CONNECT_TIMEOUT, TimeUnit.SECONDS)) {
                closeGatt(gatt);
                return null;
            }
        } catch (InterruptedException e) {
            closeGatt(gatt);
            return null;
        }
        // The BluetoothGatt array is passed as the varargs array itself, so onProgressUpdate
        // receives that same array and its cast back to BluetoothGatt[] holds.
        publishProgress((Object[]) new BluetoothGatt[]{gatt});
        return gatt;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        onGattConnected((BluetoothGatt[]) values);
    }

    @Override
    protected void onPostExecute(Object gatt) {
        // Runs only after a successful connect, and only while a DeviceActivity instance exists.
        if (gatt != null && DeviceActivity.getInstance() != null) {
            DeviceActivity.getInstance().initMainScreenItems();
        }
    }

    private static void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private void update(String event, String uuid, byte[] value, int status) {
        context.sendBroadcast(new Intent("BluetoothGattUpdate").putExtra("event", event)
                .putExtra("uuid", uuid).putExtra("value", value).putExtra("status", status));
    }
}
