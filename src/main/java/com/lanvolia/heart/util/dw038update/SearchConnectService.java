/*
 * Runs a foreground service that looks for the Bluetooth device whose address is stored in the
 * session and passes it to e.a(). onCreate posts the notification, then initBluetooth sets up the
 * handler, adapter, device list, listener and state receiver. startScan then begins scanning in
 * repeating 13-second rounds driven by scanRunnable. Devices arrive from scan callbacks on
 * connectListener and from the connected or bonded lists, and all of them pass through addDevice.
 * The first matching address triggers the e.a() calls and stops scanning, and the service stops
 * itself when connectListener reports a change into value 3.
 */
package com.lanvolia.heart.util.dw038update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.SplshAct;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.mediatek.wearable.d;
import com.mediatek.wearable.e;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SearchConnectService extends Service {
    private ArrayList<BluetoothDevice> foundDevices;
    public static String REMOTE_DEVICE_INFO_KEY = "REMOTE_DEVICE_INFO";
    private int connectMode;
    private Handler handler;
    private boolean mScanning;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Counts scan rounds from 1 to 5. Stopping sets it straight to 5, so a runnable that still
     * fires ends instead of starting another round.
     */
    private int scanTime = 0;

    public SearchConnectService() {
    }

    /**
     * Passes the flag to e.a().a in both cases. Starting resets the round count, replaces any
     * pending runnable so only one timer runs, and adds already known devices. Stopping only
     * cancels the timer.
     */
    private void setScanning(boolean start) {
        boolean command = false;
        if (start) {
            command = true;
            this.scanTime = 1;
            this.handler.removeCallbacks(this.scanRunnable);
            this.handler.postDelayed(this.scanRunnable, 13000L);
            this.mScanning = true;
            this.addConnectedDevices();
        } else {
            this.scanTime = 5;
            this.handler.removeCallbacks(this.scanRunnable);
            this.mScanning = false;
        }

        e.a().a(command);
    }
    /**
     * After setScanning(true) sets the count to 1, the runnable fires at 13, 26, 39 and 52
     * seconds, raising the count to 2, 3, 4 and 5 and passing false then true to e.a().a each
     * time. At 65 seconds the count is 5, so it passes false once and clears mScanning.
     */
    private Runnable scanRunnable = new Runnable() {
        public void run() {
            boolean scanning = true;
            if (SearchConnectService.this.scanTime < 5) {
                ++SearchConnectService.this.scanTime;
                Log.d("AppManager/DeviceScan", "mScanRunnable scan mScanTime=" + SearchConnectService.this.scanTime);
                SearchConnectService.this.handler.postDelayed(SearchConnectService.this.scanRunnable, 13000L);
                e.a().a(false);
            } else {
                Log.d("AppManager/DeviceScan", "mScanRunnable stop mScanTime=" + SearchConnectService.this.scanTime);
                SearchConnectService.this.mScanning = false;
                scanning = false;
            }

            e.a().a(scanning);
        }
    };


    /**
     * With the adapter off, this only shows a toast and no scan or timer starts.
     */
    private void startScan() {
        if (!this.bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.pls_switch_bt_on, Toast.LENGTH_SHORT).show();
        } else {
            Log.i("AppManager/DeviceScan", "DeviceScanActivity onResume scanDevice(true)");
            this.setScanning(true);
        }

    }

    /**
     * Returns early when Bluetooth is off, leaving the listener and the state receiver
     * unregistered. This is why onDestroy catches the unregister failure.
     */
    private void initBluetooth() {
        this.handler = new Handler();
        this.connectMode = e.a().g();
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.foundDevices = new ArrayList();
        if (this.bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            if (!this.bluetoothAdapter.isEnabled()) {
                Toast.makeText(this, R.string.pls_switch_bt_on, Toast.LENGTH_SHORT).show();
                return;
            }

            e.a().a(this.connectListener);
            IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            this.registerReceiver(this.stateReceiver, filter);
        }
    }
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                // State 10, which the log marks as the adapter turning off, cancels the timer,
                // stops scanning and empties the list. After this, a later scan reports every
                // device as new again.
                if (state == 10) {
                    Log.d("AppManager/DeviceScan", "mDeviceScanReceiver off begin");
                    SearchConnectService.this.handler.removeCallbacks(SearchConnectService.this.scanRunnable);
                    SearchConnectService.this.setScanning(false);
                    SearchConnectService.this.clearDevices();
                }
            }

        }
    };

    /**
     * Which list is read depends on e.a().g(). At 1 it reads the connected devices, keeping those
     * of type 2. At 0 it reads the bonded devices, keeping those not of type 2. Each kept device
     * goes through addDevice, so a match connects without waiting for a scan result.
     */
    public void addConnectedDevices() {
        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothManager bluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (e.a().g() == 1) {
                Iterator connectedIterator = bluetoothManager.getConnectedDevices(7).iterator();

                while(connectedIterator.hasNext()) {
                    BluetoothDevice device = (BluetoothDevice)connectedIterator.next();
                    if (device != null) {
                        if (Build.VERSION.SDK_INT < 18) {
                            this.addDevice(device);
                            Log.d("AppManager/DeviceScan", "addConnectedDevice GATT < 18 " + device.getAddress());
                        } else if (device.getType() == 2) {
                            this.addDevice(device);
                            Log.d("AppManager/DeviceScan", "addConnectedDevice GATT " + device.getAddress());
                        }
                    }
                }
            }
        }

        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (bondedDevices != null && e.a().g() == 0) {
            Iterator bondedIterator = bondedDevices.iterator();

            while(bondedIterator.hasNext()) {
                BluetoothDevice device = (BluetoothDevice)bondedIterator.next();
                if (device != null) {
                    if (Build.VERSION.SDK_INT < 18) {
                        this.addDevice(device);
                        Log.d("AppManager/DeviceScan", "addConnectedDevice BondedDevices " + device.getAddress());
                    } else if (device.getType() != 2) {
                        Log.d("AppManager/DeviceScan", "addConnectedDevice BondedDevices " + device.getAddress() + " " + device.getType());
                        this.addDevice(device);
                    }
                }
            }
        }

    }


    /**
     * Synchronized because scan callbacks call it from separate threads. A device already in the
     * list is ignored, so each address is checked only once. On a match, connectListener is
     * detached and scanning stops. Exceptions from these calls are caught, and the device stays in
     * the list either way.
     */
    public synchronized void addDevice(final BluetoothDevice device) {
        if (!this.foundDevices.contains(device)) {
            this.foundDevices.add(device);
            //查找设备
            if (device.getAddress().equals(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId())) {
                try {
                    e.a().a(device);
                    e.a().b();
                    e.a().b(this.connectListener);
                    setScanning(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same lock as addDevice, so clearing cannot interleave with an add running on a scan
     * thread.
     */
    public synchronized void clearDevices() {
        Log.d("AppManager/DeviceScan", "clear begin");
        this.foundDevices.clear();

    }

    private d connectListener = new d() {
        public void a(int mode) {
            Log.d("AppManager/DeviceScan", "onModeSwitch newMode = " + mode);
        }

        public void a(int oldMode, int newMode) {
            Log.d("AppManager/DeviceScan", "onConnectChange old = " + oldMode + " new = " + newMode);
            // Stops the service only on a change into 3 from another value, so a repeated report
            // of 3 is ignored.
            if (oldMode != 3 && newMode == 3) {
                SearchConnectService.this.stopSelf();
            }

        }

        public void a(BluetoothDevice device) {
        }

        // Each scan result starts its own thread to run addDevice, which keeps the matching and
        // the e.a() calls off the callback's thread.
        public void b(final BluetoothDevice device) {
            Log.d("AppManager/DeviceScan", "onDeviceScan " + device.getName());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SearchConnectService.this.addDevice(device);
                }
            }).start();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * startForeground is called before any Bluetooth work, to meet the foreground-start
     * requirement. startScan must follow initBluetooth, because it uses the handler and adapter
     * that initBluetooth sets.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("hinteen_noti", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(getResources().getColor(R.color.color_gray_base));

            notificationChannel.setDescription(getString(R.string.server_name));    //设置description

//创建通知渠道
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationIntent = new Intent(this, SplshAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Resources res = MelsaviaMyApplication.sharedInstance().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
        Notification notification = new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher_alpha)
                .setTicker(getString(R.string.app_name))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText((CharSequence) getResources().getString(R.string.server_name))
                .setLargeIcon(bitmap)
                .setContentIntent(pendingIntent)
                .setChannelId("hinteen_noti")
                .build();

        startForeground(1995, notification);

        Log.i("hinteen", " SearchConnectService onCreate: ");
        this.initBluetooth();
        this.startScan();
    }

    /**
     * The catch covers the case where initBluetooth returned early and the state receiver was
     * never registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        e.a().b(this.connectListener);
        try {
            this.unregisterReceiver(this.stateReceiver);
        } catch (IllegalArgumentException ex) {
            Log.d("AppManager/DeviceScan", "stateReceiver was not registered");
        }
    }
}
