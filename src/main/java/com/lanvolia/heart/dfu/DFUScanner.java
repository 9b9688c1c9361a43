/*
 * Scans for Bluetooth LE devices during a firmware-update step and picks the target device out of
 * those it has seen. At construction it records each device already bonded to the adapter with
 * NO_RSSI. startDFUUpdate starts a scan that clears earlier results and stops itself after
 * SCAN_DURATION (5 seconds), unless it is stopped sooner. Each advertisement refreshes the RSSI of
 * a matching bonded entry and, if it passes the advertisement parser, adds a scanned entry; both
 * changes are posted to the main thread. The lookup methods search scanned devices before bonded
 * ones, by a "dfu" name match, an address prefix or both, and stop the scan on a hit.
 */
package com.lanvolia.heart.dfu;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.lanvolia.heart.model.ExtendedBluetoothDevice;
import com.lanvolia.heart.model.ScannerServiceParser;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.aiven.framework.controller.util.imp.log.Logs;

public class DFUScanner {
    private final static String TAG = "DFUScanner";
    /**
     * RSSI recorded for bonded devices loaded at construction until an advertisement reports a
     * real value.
     */
    public final static int NO_RSSI = -1000;
    /**
     * Set true by startScan and false by stopScan; startDFUUpdate and stopScan check it, so
     * neither a second start nor a second stop reaches the adapter.
     */
    public boolean mIsScanning = false;
    private final static boolean DEVICE_IS_BONDED = true;
    private final static boolean DEVICE_NOT_BONDED = false;
    private UUID mUuid;
    private boolean mDiscoverableRequired;
    private final static long SCAN_DURATION = 5000L;
    /**
     * String constant used as the monitor for the scanned-device list; adding, clearing and the
     * three lookups all synchronize on it.
     */
    private final static String lock = "DFUScanner.lock";
    /**
     * Devices heard in the current scan whose advertisement passed the parser; cleared each time a
     * scan starts.
     */
    private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<>();
    /**
     * Filled from the adapter's bonded set at construction and by addBondedDevice; nothing here
     * clears it.
     */
    private final ArrayList<ExtendedBluetoothDevice> mListBondedValues = new ArrayList<>();
    /**
     * A single reused probe: its address is set before each indexOf on the bonded list, and
     * ArrayList.indexOf calls the probe's equals, so the comparator decides the match.
     */
    private final ExtendedBluetoothDevice.AddressComparator comparator =
            new ExtendedBluetoothDevice.AddressComparator();
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Constructs new scanner object
     *
     * @param context Application context (required to get the adapter object)
     * @param uuid    DfuService UUID passed to the advertisement parser
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public DFUScanner(Context context, UUID uuid, boolean discoverableReq) {
        mUuid = new ParcelUuid(uuid).getUuid();
        mDiscoverableRequired = discoverableReq;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Bonded devices are read only here, so pairings made after construction are missing from
        // the bonded list.
        addBondedDevices();
    }

    private void addBondedDevices() {
        final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        final Iterator<BluetoothDevice> it = bondedDevices.iterator();
        BluetoothDevice newDevice;
        while (it.hasNext()) {
            newDevice = it.next();
            ExtendedBluetoothDevice bondedDevice = new ExtendedBluetoothDevice(newDevice, newDevice.getName(), NO_RSSI, DEVICE_IS_BONDED);
            addBondedDevice(bondedDevice);
        }
    }

    public void addBondedDevice(ExtendedBluetoothDevice device) {
        mListBondedValues.add(device);
    }

    /**
     * 添加的扫描到的设备。检查后更新
     *
     * @param device
     */
    public void addOrUpdateDevice(ExtendedBluetoothDevice device) {
        synchronized (lock) {
            // A device already in the bonded list is ignored. Otherwise an equal scanned entry
            // only gets its rssi refreshed, so each device is listed once, and a new one is
            // appended; equality is ExtendedBluetoothDevice.equals.
            if (!mListBondedValues.contains(device)) {
                // 添加或者更新
                int i = mListValues.indexOf(device);
                if (i >= 0) {
                    mListValues.get(i).rssi = device.rssi;
                } else {
                    mListValues.add(device);
                }
            }
        }
    }

    public void clearDevices() {
        synchronized (lock) {
            mListValues.clear();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScan() {
        // Earlier results are cleared first, so lookups made after this point see only devices
        // from this scan plus bonded ones.
        clearDevices();
        mBluetoothAdapter.startLeScan(mLEScanCallback);
        mIsScanning = true;
        // The timeout runs on the main looper. If a successful lookup already called stopScan,
        // mIsScanning is false and the runnable does nothing.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsScanning) {
                    stopScan();
                }
            }


        }, SCAN_DURATION);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopScan() {
        // stopLeScan is reached only while a scan is marked as running.
        if (mIsScanning) {
            mBluetoothAdapter.stopLeScan(mLEScanCallback);
            mIsScanning = false;
        }
    }

    /**
     * 获取名称中包含 dfu 的第一个设备，先查扫描到的设备，再查已绑定的设备
     *
     * @return 找到的设备，没有则返回 null
     */
    public BluetoothDevice getUpdateBluetoothDevice() {
        // Lower-casing makes the name check case-insensitive, so "Band_DFU" matches. Null or empty
        // names are skipped, and a hit also stops the scan.
        synchronized (lock) {
            Iterator<ExtendedBluetoothDevice> iterator = mListValues.iterator();
            while (iterator.hasNext()) {
                ExtendedBluetoothDevice db = iterator.next();
                BluetoothDevice bluetoothDevice = db.device;
                Log.d("dfu_scan", "getUpdateBluetoothDevice: name " + db.name);
                if (bluetoothDevice != null) {
                    String name = db.name;
                    if (!CommonUtil.isNullOrEmpty(name)) {
                        name = name.toLowerCase();
                        if (name.contains("dfu")) {
                            stopScan();
                            return bluetoothDevice;
                        }
                    }
                }
            }
            Iterator<ExtendedBluetoothDevice> bondedIterator = mListBondedValues.iterator();
            while (bondedIterator.hasNext()) {
                ExtendedBluetoothDevice db = bondedIterator.next();
                BluetoothDevice bluetoothDevice = db.device;
                if (bluetoothDevice != null) {
                    String name = db.name;
                    if (!CommonUtil.isNullOrEmpty(name)) {
                        name = name.toLowerCase();
                        if (name.contains("dfu")) {
                            stopScan();
                            return bluetoothDevice;
                        }
                    }
                }
            }
            return null;

        }
    }

    /**
     * Returns a device whose address matches address in all but its last byte and whose name
     * contains "dfu" in any case; a null name becomes "" and never matches. For example,
     * "AA:BB:CC:DD:EE:01" and "aa:bb:cc:dd:ee:02" both reduce to "aa:bb:cc:dd:ee". address must
     * not be null, since getDeviceName calls lastIndexOf on it.
     */
    public BluetoothDevice getUpdateBluetoothDevice(String address) {
        synchronized (lock) {
            Iterator<ExtendedBluetoothDevice> iterator = mListValues.iterator();
            while (iterator.hasNext()) {
                ExtendedBluetoothDevice db = iterator.next();
                BluetoothDevice bluetoothDevice = db.device;
                if (bluetoothDevice != null) {
                    String deviceAddress = bluetoothDevice.getAddress();
                    if (getDeviceName(deviceAddress).equals(getDeviceName(address))) {

                        String name = db.name == null ? "" : db.name.toLowerCase();
                        if (name.contains("dfu")) {
                            stopScan();
                            return bluetoothDevice;
                        }
                    }
                }
            }
            Iterator<ExtendedBluetoothDevice> bondedIterator = mListBondedValues.iterator();
            while (bondedIterator.hasNext()) {
                ExtendedBluetoothDevice db = bondedIterator.next();
                BluetoothDevice bluetoothDevice = db.device;
                if (bluetoothDevice != null) {
                    String deviceAddress = bluetoothDevice.getAddress();
                    if (getDeviceName(deviceAddress).equals(getDeviceName(address))) {

                        String name = db.name == null ? "" : db.name.toLowerCase();
                        if (name.contains("dfu")) {
                            stopScan();
                            return bluetoothDevice;
                        }
                    }
                }
            }
            return null;

        }
    }

    /**
     * Same address-prefix match as the method above, but with no name test: the first scanned,
     * then bonded, device sharing the first five address bytes is returned and the scan stopped.
     */
    public BluetoothDevice getUpdateBluetoothDeviceI6(String address) {
        synchronized (lock) {
            Iterator<ExtendedBluetoothDevice> iterator = mListValues.iterator();
            while (iterator.hasNext()) {
                ExtendedBluetoothDevice db = iterator.next();
                BluetoothDevice bluetoothDevice = db.device;
                if (bluetoothDevice != null) {
                    String deviceAddress = bluetoothDevice.getAddress();
                    if (getDeviceName(deviceAddress).equals(getDeviceName(address))) {
                        stopScan();
                        return bluetoothDevice;
                    }
                }
            }
            Iterator<ExtendedBluetoothDevice> bondedIterator = mListBondedValues.iterator();
            while (bondedIterator.hasNext()) {
                ExtendedBluetoothDevice db = bondedIterator.next();
                BluetoothDevice bluetoothDevice = db.device;
                if (bluetoothDevice != null) {
                    String deviceAddress = bluetoothDevice.getAddress();
                    if (getDeviceName(deviceAddress).equals(getDeviceName(address))) {
                        stopScan();
                        return bluetoothDevice;
                    }
                }
            }
            return null;

        }
    }

    // Address without its last byte, lower-cased
    private String getDeviceName(String address) {
        // Cuts at the last colon: "AA:BB:CC:DD:EE:FF" gives "aa:bb:cc:dd:ee". A string with no
        // colon yields "", so two colon-less addresses compare equal.
        int i = address.lastIndexOf(":");
        String s = "";
        if (i != -1) {
            s = address.substring(0, i).toLowerCase();
        }
        return s;
    }



    /**
     * Runs for every advertisement heard. A non-null device first refreshes any bonded entry's
     * RSSI. It is added as a scanned device only if decodeDeviceAdvData accepts its record for
     * mUuid and the discoverable requirement, and then under the name decoded from that record.
     * Parser exceptions are logged and the packet is dropped.
     */
    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (device != null) {
                updateScannedDevice(device, rssi);
                try {
                    if (ScannerServiceParser.decodeDeviceAdvData(scanRecord, mUuid, mDiscoverableRequired)) {
                        String deviceName = ScannerServiceParser.decodeDeviceName(scanRecord);
                        addScannedDevice(device, deviceName, rssi, DEVICE_NOT_BONDED);

                    }
                } catch (Exception e) {
                    Logs.logPint(TAG, "Invalid data in Advertisement packet " + e.toString());
                }
            }

        }
    };
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addScannedDevice(final BluetoothDevice device, final String name, final int rssi, final boolean isDeviceBonded) {
        // Posted to the main looper, so the list change runs on the main thread and then takes the
        // lock inside addOrUpdateDevice.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ExtendedBluetoothDevice withD = new ExtendedBluetoothDevice(device, name, rssi, isDeviceBonded);
                addOrUpdateDevice(withD);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateScannedDevice(final BluetoothDevice updatedDevice, final int rssi) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                updateRssiOfBondedDevice(updatedDevice.getAddress(), rssi);
            }
        });
    }

    /**
     * Takes no lock and changes only the rssi of an existing bonded entry found by address;
     * unknown addresses are ignored.
     */
    public void updateRssiOfBondedDevice(final String deviceAddress, final int rssi) {
        comparator.address = deviceAddress;
        final int deviceIndex = mListBondedValues.indexOf(comparator);

        if (deviceIndex >= 0) {
            mListBondedValues.get(deviceIndex).rssi = rssi;
        }
    }
    /**
     * Starts a scan only when none is running, so a call during a scan neither restarts it nor
     * extends its 5-second timeout.
     */
    public void startDFUUpdate() {
        if (!mIsScanning) {
            startScan();
        }
    }
}
